/*
 * Draws spawn probe entities with the biped model. A scoped probe is hidden from every player
 * except its observer, and so is every probe when no player exists. A probe that is not a
 * sightline sample draws normally. A sightline sample is drawn with blending at an alpha that
 * falls with distance, inside a saved attribute state that finally restores even if the base
 * render throws.
 */
package com.talvatra.mc17101.client.render.entity;

import com.talvatra.mc17101.diag.EntitySpawnProbe;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.entity.RenderBiped;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public class RenderSpawnProbe extends RenderBiped {

    /** Within this many blocks the probe renders fully visible. */
    private static final double FADE_NEAR_BLOCKS = 20.0;
    /** Beyond this it renders at the minimum alpha. */
    private static final double FADE_FAR_BLOCKS = 55.0;
    private static final float FADE_MIN_ALPHA = 0.45F;

    public RenderSpawnProbe() {
        super(new ModelBiped(0.0F), 0.5F);
    }

    @Override
    public void func_76986_a(EntityLiving entity, double x, double y, double z,
                             float yaw, float partialTicks) {
        final EntitySpawnProbe probe = (EntitySpawnProbe) entity;
        // Scoped probes are drawn only for their observer.
        if (probe.isScoped()) {
            final Minecraft mc = Minecraft.func_71410_x();
            // Visibility is decided by comparing the local player's entity id with the probe's
            // observer id.
            if (mc.field_71439_g == null || mc.field_71439_g.func_145782_y() != probe.scopedObserverId()) {
                return;
            }
        }

        if (!probe.isSightlineSample()) {
            super.func_76986_a(entity, x, y, z, yaw, partialTicks);
            return;
        }

        // Sightline samples fade as the player moves away.
        final double dist = Math.sqrt(x * x + y * y + z * z);
        float alpha = 1.0F;
        if (dist > FADE_NEAR_BLOCKS) {
            // t runs 0 to 1 across the fade band; e.g. dist 37.5 gives t = 0.5 and alpha = 1 - 0.5
            // * 0.55 = 0.725. Past 55, t clamps to 1 and alpha stays at 0.45.
            final float t = (float) ((dist - FADE_NEAR_BLOCKS) / (FADE_FAR_BLOCKS - FADE_NEAR_BLOCKS));
            alpha = 1.0F - (Math.min(1.0F, t)) * (1.0F - FADE_MIN_ALPHA);
        }

        // Saves the current colour, the enable flags and the blend settings, so the alpha colour
        // and blending below do not leak into later renders.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, alpha);
        try {
            super.func_76986_a(entity, x, y, z, yaw, partialTicks);
        } finally {
            GL11.glPopAttrib();
        }
    }

    @Override
    protected ResourceLocation func_110775_a(Entity entity) {
        // The texture comes from SpawnProbeTexture.location() for every probe.
        return SpawnProbeTexture.location();
    }
}
