package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.MovingSound;
import net.minecraft.world.World;

/**
 * One rain sound placed on a single surface block.
 *
 * Volume follows the current rain strength every tick and the sound stops once
 * it becomes nearly silent.
 */
@SideOnly(Side.CLIENT)
final class RainSurfaceSound extends MovingSound {

    /** Below this volume the sound stops. */
    private static final float SILENT = 0.002F;

    private final World world;
    private final int surface;
    private final float base;

    RainSurfaceSound(World world, RainSurfaceSounds.Surface surface,
                    int x, int y, int z, float base, float pitch) {
        super(surface.event);
        this.world = world;
        this.surface = surface.ordinal();
        this.base = base;
        // A one-shot sound. Only its volume is updated while it plays.
        this.field_147659_g = false;
        // Centred in the block.
        this.field_147660_d = x + 0.5F;
        this.field_147661_e = y + 0.5F;
        this.field_147658_f = z + 0.5F;
        this.field_147663_c = pitch;
        this.field_147662_b = level();
    }

    /** Index into RainSurfaceSounds.SURFACES, for the debug counters. */
    int surfaceIndex() {
        return surface;
    }

    private float level() {
        // The rain strength is squared, so at rain 0.5 the volume is a quarter of base.
        final float rain = world.func_72867_j(1F);
        return base * rain * rain;
    }

    @Override
    public void func_73660_a() {
        final Minecraft mc = Minecraft.func_71410_x();
        // Ends the sound as soon as the world changes or the option is turned off.
        // RainSurfaceSounds relies on this when it forgets its sounds on a world change.
        if (mc.field_71441_e != world || !ModConfig.rainSurfaceSoundsEnabled) {
            this.field_147668_j = true;
            return;
        }
        this.field_147662_b = level();
        // With base 1 this stops once rain drops below about 0.045.
        if (this.field_147662_b < SILENT) {
            this.field_147668_j = true;
        }
    }
}
