package com.talvatra.mc17101.client.particle;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EntityFX;
import net.minecraft.client.particle.EntityFlameFX;
import net.minecraft.client.particle.EntitySmokeFX;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

/**
 * Spawns smoke and flame particles that write to the depth buffer while they
 * are drawn.
 *
 * <p>The subclasses override the render step, close the tessellator batch and
 * turn the depth mask on around the vanilla draw, then restore the state the
 * particle renderer expects.
 */
@SideOnly(Side.CLIENT)
public final class OverWaterParticles
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private OverWaterParticles()
    {
    }

    /** Spawns a smoke particle that writes depth. */
    public static void smoke(World world, double x, double y, double z,
            float scale)
    {
        spawn(new Smoke(world, x, y, z, scale));
    }

    /** Spawns a flame particle that writes depth. */
    public static void flame(World world, double x, double y, double z)
    {
        spawn(new Flame(world, x, y, z));
    }

    private static void spawn(EntityFX particle)
    {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.field_71451_h;
        // Nothing spawns without a view entity. The limit is written as 16 × 16 = 256, so the
        // distance call's result is compared as a squared value.
        if (view == null || view.func_70068_e(particle) > 16.0 * 16.0)
        {
            return;
        }
        // particle setting: 2 shows none, 1 drops one in three
        int setting = mc.field_71474_y.field_74362_aa;
        // The random draw is taken only when the setting is 1, because the || and &&
        // short-circuit. It uses the particle's world random.
        if (setting == 2 || (setting == 1
                && particle.field_70170_p.field_73012_v.nextInt(3) == 0))
        {
            return;
        }
        mc.field_71452_i.func_78873_a(particle);
    }

    /**
     * Flush the tessellator batch already in progress, run the vanilla
     * particle draw in its own batch with depth writes on, then flush it and
     * leave the state as the particle renderer expects: a batch open, depth
     * mask off.
     */
    private static void drawWithDepth(Tessellator tessellator, EntityFX fx,
            float partialTicks, Runnable draw)
    {
        // Flushing first keeps vertices queued by earlier particles out of this depth-writing
        // batch.
        tessellator.func_78381_a();
        GL11.glDepthMask(true);
        tessellator.func_78382_b();
        // The fresh batch gets this particle's func_70070_b value for the partial tick before the
        // vanilla draw adds vertices.
        tessellator.func_78380_c(fx.func_70070_b(partialTicks));
        draw.run();
        tessellator.func_78381_a();
        // The mask goes off before the batch reopens, so later particles in the pass draw as
        // usual.
        GL11.glDepthMask(false);
        tessellator.func_78382_b();
    }

    private static final class Smoke extends EntitySmokeFX
    {
        Smoke(World world, double x, double y, double z, float scale)
        {
            // Zero motion in all three axes.
            super(world, x, y, z, 0.0D, 0.0D, 0.0D, scale);
        }

        @Override
        public void func_70539_a(Tessellator tessellator, float partialTicks,
                float rotX, float rotXZ, float rotZ, float rotYZ, float rotXY)
        {
            // The lambda calls the superclass draw, so only the state around it changes, not the
            // particle's own geometry.
            drawWithDepth(tessellator, this, partialTicks,
                    () -> super.func_70539_a(tessellator, partialTicks,
                            rotX, rotXZ, rotZ, rotYZ, rotXY));
        }
    }

    private static final class Flame extends EntityFlameFX
    {
        Flame(World world, double x, double y, double z)
        {
            super(world, x, y, z, 0.0D, 0.0D, 0.0D);
        }

        @Override
        public void func_70539_a(Tessellator tessellator, float partialTicks,
                float rotX, float rotXZ, float rotZ, float rotYZ, float rotXY)
        {
            drawWithDepth(tessellator, this, partialTicks,
                    () -> super.func_70539_a(tessellator, partialTicks,
                            rotX, rotXZ, rotZ, rotYZ, rotXY));
        }
    }
}
