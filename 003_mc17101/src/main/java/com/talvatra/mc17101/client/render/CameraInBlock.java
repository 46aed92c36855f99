/*
 * Tests whether the current view entity, either the player or a camera, has a probe point inside
 * an opaque block, and if so draws that block's texture as a dark translucent quad over the
 * screen. findAt tries eight eye-height points first, then the feet, then (first person only) the
 * eye, a point on the look axis and four near-plane corners, and returns the first hit. cover
 * floors that hit to a block, posts a cancellable Forge overlay event and draws through
 * drawOverlay. coverWithoutHandPass clears depth and sets up its own matrices around cover.
 */
package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.entity.passive.EntityCamera;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

/** Finds whether the local camera is inside a full opaque block and draws that block over it. */
@SideOnly(Side.CLIENT)
public final class CameraInBlock
{
	/** Test counter for frames where a real opaque-block cover was drawn. */
	public static int coveredForTest;

	/** Test-only counter. */
	public static int thirdPersonHookForTest;

	/**
	 * Used both as the probe distance in findAt and as the zNear of coverWithoutHandPass's
	 * projection.
	 */
	private static final double NEAR = 0.05;
	private CameraInBlock() {}

	/** Probe the view's eye points, its box, and in first person the near plane around the eye. */
	public static double[] findAt(Minecraft mc, float partialTicks)
	{
		EntityLivingBase view = mc.field_71451_h;
		World world = mc.field_71441_e;
		// Returns null when there is no view entity or world, or when the view entity's
		// func_70608_bn check is true.
		if (view == null || world == null || view.func_70608_bn()) return null;
		boolean thirdPersonAllowed = view == mc.field_71439_g || view instanceof EntityCamera;
		if (!thirdPersonAllowed) return null;
		// Bits of i choose the sides of the eight points; for example, i=5 (binary 101) gives x
		// +0.4 width, y -0.05 and z +0.4 width from the eye. These points are checked only for
		// opacity, not against the box.
		for (int i = 0; i < 8; i++)
		{
			double x = view.field_70165_t + ((i >> 0) % 2 - 0.5F) * view.field_70130_N * 0.8F;
			double y = view.field_70163_u + view.func_70047_e() + ((i >> 1) % 2 - 0.5F) * 0.10F;
			double z = view.field_70161_v + ((i >> 2) % 2 - 0.5F) * view.field_70130_N * 0.8F;
			if (opaque(world, x, y, z)) return new double[]{ x, y, z };
		}

		// Growing the box by 0.001 per side keeps points that lie exactly on its faces inside it.
		AxisAlignedBB box = view.field_70121_D.func_72331_e(0.001, 0.001, 0.001);
		// When field_70129_M is 1.62, feetY equals field_70163_u.
		double feetY = view.field_70163_u - (view.field_70129_M - 1.62F);
		if (inBoxAndOpaque(world, box, view.field_70165_t, feetY, view.field_70161_v))
			return new double[]{ view.field_70165_t, feetY, view.field_70161_v };
		// Only first person reaches the remaining probes; any other perspective stops here with
		// null.
		if (mc.field_71474_y.field_74320_O != 0) return null;

		Vec3 eye = Vec3.func_72443_a(view.field_70165_t + ActiveRenderInfo.field_74592_a,
				view.field_70163_u + ActiveRenderInfo.field_74590_b, view.field_70161_v + ActiveRenderInfo.field_74591_c);
		if (inBoxAndOpaque(world, box, eye.field_72450_a, eye.field_72448_b, eye.field_72449_c))
			return new double[]{ eye.field_72450_a, eye.field_72448_b, eye.field_72449_c };

		float yaw = view.field_70126_B + (view.field_70177_z - view.field_70126_B) * partialTicks;
		float pitch = view.field_70127_C + (view.field_70125_A - view.field_70127_C) * partialTicks;
		double sYaw = Math.sin(Math.toRadians(yaw)), cYaw = Math.cos(Math.toRadians(yaw));
		double sPitch = Math.sin(Math.toRadians(pitch)), cPitch = Math.cos(Math.toRadians(pitch));
		// With yaw 0 and pitch 0, look is (0,0,1), up is (0,1,0) and right is (-1,0).
		double lookX = -sYaw * cPitch, lookY = -sPitch, lookZ = cYaw * cPitch;
		double upX = -sYaw * sPitch, upY = cPitch, upZ = cYaw * sPitch;
		double rightX = -cYaw, rightZ = -sYaw;
		// This point lies NEAR units behind the eye, against the look direction.
		double centerX = eye.field_72450_a - lookX * NEAR, centerY = eye.field_72448_b - lookY * NEAR;
		double centerZ = eye.field_72449_c - lookZ * NEAR;
		if (inBoxAndOpaque(world, box, centerX, centerY, centerZ))
			return new double[]{ centerX, centerY, centerZ };

		// Scaling the fov by 1.15 (capped at 170) widens the probed near plane; at fov 70 this
		// gives 80.5° and halfH ≈ 0.042. A zero window height falls back to aspect 1, and halfW is
		// never smaller than halfH.
		float fov = Math.min(mc.field_71474_y.field_74334_X * 1.15F, 170F);
		double halfH = NEAR * Math.tan(Math.toRadians(fov / 2.0));
		double aspect = mc.field_71440_d > 0 ? (double) mc.field_71443_c / mc.field_71440_d : 1.0;
		double halfW = halfH * Math.max(1.0, aspect);
		// Bit 0 of i picks the bottom or top edge and bit 1 picks the left or right edge, so the
		// loop covers all four corners.
		for (int i = 0; i < 4; i++)
		{
			double v = (i & 1) == 0 ? -halfH : halfH;
			double h = (i & 2) == 0 ? -halfW : halfW;
			double x = eye.field_72450_a + upX * v + rightX * h, y = eye.field_72448_b + upY * v;
			double z = eye.field_72449_c + upZ * v + rightZ * h;
			if (inBoxAndOpaque(world, box, x, y, z)) return new double[]{ x, y, z };
		}
		return null;
	}

	/**
	 * A point counts only if it is inside the view's grown box and its block is opaque.
	 */
	private static boolean inBoxAndOpaque(World world, AxisAlignedBB box, double x, double y, double z)
	{
		return box.func_72318_a(Vec3.func_72443_a(x, y, z)) && opaque(world, x, y, z);
	}

	/** Draw the occluding block over the screen (call only from a HUD/overlay pass). */
	public static void cover(Minecraft mc, float partialTicks)
	{
		if (mc.field_71439_g == null || mc.field_71441_e == null) return;
		double[] cam = findAt(mc, partialTicks);
		if (cam == null) return;
		int bx = MathHelper.func_76128_c(cam[0]);
		int by = MathHelper.func_76128_c(cam[1]);
		int bz = MathHelper.func_76128_c(cam[2]);
		Block block = mc.field_71441_e.func_147439_a(bx, by, bz);

		// Cancellable: listeners may suppress the default block cover.
		if (MinecraftForge.EVENT_BUS.post(new RenderBlockOverlayEvent(
				mc.field_71439_g, partialTicks, RenderBlockOverlayEvent.OverlayType.BLOCK,
				block, bx, by, bz))) return;

		// func_149733_h(2) supplies the icon for side 2. Alpha testing is switched off only for
		// this draw.
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		drawOverlay(mc, block.func_149733_h(2));
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		coveredForTest++;
	}

	/**
	 * Cover the camera view using its own projection and an identity modelview, clearing the
	 * depth buffer first.
	 */
	public static void coverWithoutHandPass(Minecraft mc, float partialTicks)
	{
		if (mc.field_71441_e == null || findAt(mc, partialTicks) == null) return;
		// Clearing depth stops the world's stored depth from hiding the quad.
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// The quad at z -0.5 lies inside this projection's 0.05 to 16 depth range; Math.max guards
		// against a zero height.
		Project.gluPerspective(70.0F, (float) mc.field_71443_c
				/ Math.max(1, mc.field_71440_d), (float) NEAR, 16.0F);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		cover(mc, partialTicks);
		// The pops mirror the pushes in reverse order and leave modelview as the current matrix
		// mode.
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}

	/** Block at the given inside-block position. */
	public static Block blockAt(World world, double[] cam)
	{
		// Floors each coordinate the same way cover does, so both resolve the same block.
		return world.func_147439_a(MathHelper.func_76128_c(cam[0]), MathHelper.func_76128_c(cam[1]), MathHelper.func_76128_c(cam[2]));
	}

	/** In-block overlay quad; it does not clear depth. */
	public static void drawOverlay(Minecraft mc, IIcon icon)
	{
		mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
		Tessellator t = Tessellator.field_78398_a;
		// The tint darkens the texture to 10% at half alpha, and the colour is reset to white
		// afterwards so later draws are not tinted.
		GL11.glColor4f(0.1F, 0.1F, 0.1F, 0.5F);
		GL11.glPushMatrix();
		double minU = icon.func_94209_e(), maxU = icon.func_94212_f();
		double minV = icon.func_94206_g(), maxV = icon.func_94210_h();
		t.func_78382_b();
		// The quad spans -1 to 1 in x and y at z -0.5, with U reversed so x=-1 samples maxU.
		t.func_78374_a(-1.0D, -1.0D, -0.5D, maxU, maxV);
		t.func_78374_a(1.0D, -1.0D, -0.5D, minU, maxV);
		t.func_78374_a(1.0D, 1.0D, -0.5D, minU, minV);
		t.func_78374_a(-1.0D, 1.0D, -0.5D, maxU, minV);
		t.func_78381_a();
		GL11.glPopMatrix();
		GL11.glColor4f(1F, 1F, 1F, 1F);
	}

	private static boolean opaque(World world, double x, double y, double z)
	{
		// Floors each coordinate to its block and returns that block's opaque-cube test.
		return world.func_147439_a(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y),
				MathHelper.func_76128_c(z)).func_149662_c();
	}
}
