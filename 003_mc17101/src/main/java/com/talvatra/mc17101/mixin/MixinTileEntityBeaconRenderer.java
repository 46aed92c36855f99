/*
 * Replaces the beacon beam drawing whenever the segments recorded on the beacon include a color
 * other than white, and leaves all-white beams to the original renderer. Each segment is drawn
 * twice as a rotating four-sided tube through the Tessellator: a narrow pass at alpha 1.0 with
 * depth writes on, then a wider pass at alpha 0.125 with depth writes off. GL matrix and attribute
 * state is pushed before drawing and popped in a finally block. AngelicaShaderCompat.endBeaconBeam
 * runs only when beginBeaconBeam returned true, and the original method is cancelled once drawing
 * finishes.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.compat.AngelicaShaderCompat;
import com.talvatra.mc17101.util.IBeaconBeamColor;

import java.util.List;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntityBeaconRenderer;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntityBeacon;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TileEntityBeaconRenderer.class, priority = 900)
public abstract class MixinTileEntityBeaconRenderer extends TileEntitySpecialRenderer {

    @Shadow private static ResourceLocation field_147523_b;

    @Inject(
            method = "renderTileEntityAt",
            at = @At("HEAD"),
            cancellable = true
    )
    private void btb$renderColoredBeam(
            TileEntityBeacon beacon,
            double x, double y, double z,
            float partialTick,
            CallbackInfo ci
    ) {
        // Beacons that do not carry segment data fall through to the original renderer.
        if (!(beacon instanceof IBeaconBeamColor)) return;

        List<float[]> segments = ((IBeaconBeamColor) beacon).btb$getBeamSegments();
        if (segments == null || segments.isEmpty()) return;

        // A beam counts as tinted when any segment has a component other than exactly 1.0; white
        // glass keeps all three at 1.0, so it alone stays untinted.
        boolean tinted = false;
        for (float[] seg : segments) {
            if (seg[2] != 1.0f || seg[3] != 1.0f || seg[4] != 1.0f) { tinted = true; break; }
        }
        if (!tinted) return; // let vanilla handle the all-white case

        // Adding partialTick to the world time keeps the scroll and rotation moving between ticks.
        float worldTime = (float) beacon.func_145831_w().func_82737_E() + partialTick;
        // One scroll value is shared by every segment and both passes, so their textures stay in
        // step.
        float textureScroll = -worldTime * 0.2f - MathHelper.func_76141_d(-worldTime * 0.1f);

        // Its result is kept so the finally block knows whether endBeaconBeam must run.
        boolean angelicaBeaconProgram = AngelicaShaderCompat.beginBeaconBeam();

        GL11.glPushMatrix();
        // glPopAttrib restores these attribute groups, so the state changes below do not leak into
        // later rendering, even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_LIGHTING_BIT | GL11.GL_TEXTURE_BIT);
        try {
            // Binds field_147523_b through the inherited func_147499_a so that the texture
            // parameters set next apply to it.
            this.func_147499_a(field_147523_b);
            GL11.glTexParameterf(3553, 10242, 10497.0f);
            GL11.glTexParameterf(3553, 10243, 10497.0f);
            GL11.glDisable(2896);
            GL11.glDisable(2884);
            GL11.glDisable(3042);
            GL11.glDepthMask(true);
            OpenGlHelper.func_148821_a(770, 1, 1, 0);

            // Segment Y values are absolute rows; subtracting the beacon row turns them into
            // offsets that btb$renderBeamSegment adds to the y argument.
            int beaconY = beacon.field_145848_d;
            net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.field_78398_a;

            for (float[] seg : segments) {
                float startY = seg[0] - beaconY;
                float endY   = seg[1] - beaconY;
                float red   = seg[2];
                float green = seg[3];
                float blue  = seg[4];

                // These are set again for every segment because the previous segment's second pass
                // changed them.
                GL11.glDisable(3042);
                GL11.glDepthMask(true);
                btb$renderBeamSegment(tess, x, y, z, startY, endY, textureScroll,
                        red, green, blue, 1.0f, 0.1125, partialTick, worldTime);

                GL11.glEnable(3042);
                OpenGlHelper.func_148821_a(770, 771, 1, 0);
                GL11.glDepthMask(false);
                // The second pass uses alpha 0.125 and radius 0.1875 instead of 1.0 and 0.1125,
                // with depth writes turned off.
                btb$renderBeamSegment(tess, x, y, z, startY, endY, textureScroll,
                        red, green, blue, 0.125f, 0.1875, partialTick, worldTime);
            }
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
            if (angelicaBeaconProgram) {
                AngelicaShaderCompat.endBeaconBeam();
            }
        }

        // Reached only after every segment is drawn; cancelling keeps the original method body
        // from drawing the beam as well.
        ci.cancel();
    }

    private static void btb$renderBeamSegment(
            net.minecraft.client.renderer.Tessellator tess,
            double x, double y, double z,
            float startY, float endY,
            float textureScroll,
            float red, float green, float blue, float alpha,
            double beamRadius,
            float partialTick, float worldTime
    ) {
        // A segment whose start equals its end, or lies above it, draws nothing.
        float height = endY - startY;
        if (height <= 0.0f) return;

        // The angle in radians grows with worldTime: at worldTime 100 it is 100 * 0.025 * -1.5 =
        // -3.75.
        double rotation = (double) worldTime * 0.025 * -1.5;
        double sin = Math.sin(rotation);
        double cos = Math.cos(rotation);

        // The four corners of a square of half-width beamRadius are rotated about the vertical
        // axis by that angle.
        double x0 = -beamRadius, z0 = -beamRadius;
        double x1 =  beamRadius, z1 =  beamRadius;

        double rx0 = x0 * cos - z0 * sin, rz0 = x0 * sin + z0 * cos;
        double rx1 = x1 * cos - z0 * sin, rz1 = x1 * sin + z0 * cos;
        double rx2 = x1 * cos - z1 * sin, rz2 = x1 * sin + z1 * cos;
        double rx3 = x0 * cos - z1 * sin, rz3 = x0 * sin + z1 * cos;

        // The 0.5 offsets center the beam on the block.
        double centerX = x + 0.5, centerZ = z + 0.5;
        double bottomY = y + startY;
        float texV0 = -1.0f + textureScroll;
        // V runs from texV0 at the bottom to texV0 plus height times a factor. The factor is 0.5 /
        // beamRadius when that is at least 1, otherwise 1. For radius 0.1125 it is about 4.44, so
        // a 10-block segment spans about 44.4 in V; for 0.1875 it is about 2.67.
        float texV1 = height * (0.5f / (float) beamRadius < 1.0f ? 1.0f : (float)(0.5 / beamRadius)) + texV0;

        // Sixteen vertices follow between func_78382_b and func_78381_a, four for each side of the
        // rotated square; func_78369_a receives the pass color and alpha first.
        tess.func_78382_b();
        tess.func_78369_a(red, green, blue, alpha);

        // Each group of four walks one side: top and bottom at U 1, then bottom and top at U 0,
        // with texV1 on the top edge and texV0 on the bottom. The sides run through corners 0-1,
        // 2-3, 1-2 and 3-0.
        tess.func_78374_a(centerX + rx0, bottomY + height, centerZ + rz0, 1.0, (double) texV1);
        tess.func_78374_a(centerX + rx0, bottomY,          centerZ + rz0, 1.0, (double) texV0);
        tess.func_78374_a(centerX + rx1, bottomY,          centerZ + rz1, 0.0, (double) texV0);
        tess.func_78374_a(centerX + rx1, bottomY + height, centerZ + rz1, 0.0, (double) texV1);

        tess.func_78374_a(centerX + rx2, bottomY + height, centerZ + rz2, 1.0, (double) texV1);
        tess.func_78374_a(centerX + rx2, bottomY,          centerZ + rz2, 1.0, (double) texV0);
        tess.func_78374_a(centerX + rx3, bottomY,          centerZ + rz3, 0.0, (double) texV0);
        tess.func_78374_a(centerX + rx3, bottomY + height, centerZ + rz3, 0.0, (double) texV1);

        tess.func_78374_a(centerX + rx1, bottomY + height, centerZ + rz1, 1.0, (double) texV1);
        tess.func_78374_a(centerX + rx1, bottomY,          centerZ + rz1, 1.0, (double) texV0);
        tess.func_78374_a(centerX + rx2, bottomY,          centerZ + rz2, 0.0, (double) texV0);
        tess.func_78374_a(centerX + rx2, bottomY + height, centerZ + rz2, 0.0, (double) texV1);

        tess.func_78374_a(centerX + rx3, bottomY + height, centerZ + rz3, 1.0, (double) texV1);
        tess.func_78374_a(centerX + rx3, bottomY,          centerZ + rz3, 1.0, (double) texV0);
        tess.func_78374_a(centerX + rx0, bottomY,          centerZ + rz0, 0.0, (double) texV0);
        tess.func_78374_a(centerX + rx0, bottomY + height, centerZ + rz0, 0.0, (double) texV1);

        tess.func_78381_a();
    }
}
