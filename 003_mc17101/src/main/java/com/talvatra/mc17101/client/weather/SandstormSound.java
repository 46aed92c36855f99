package com.talvatra.mc17101.client.weather;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.MovingSound;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/**
 * The sandstorm's looping wind sound.
 *
 * It has no attenuation; its volume follows how near and intense the storm is
 * and how sheltered the viewer is, fading in and out gradually.  It sits a few
 * blocks upwind of the viewer and stops when the viewer leaves its world or it
 * has faded out completely.
 */
@SideOnly(Side.CLIENT)
final class SandstormSound extends MovingSound {

    /** The loop's volume ceiling. */
    private static final float MAX_VOLUME = 0.60F;

    /** Share of the volume left when fully sheltered. */
    private static final float SHELTERED = 0.30F;

    /** Largest change in volume per tick. */
    private static final float FADE_PER_TICK = 0.01F;

    /** How far upwind of the viewer the sound sits. */
    private static final float SOURCE_OFFSET = 6.0F;

    private final World world;
    private float level;

    SandstormSound(World world) {
        super(new ResourceLocation("mc17101:weather.sandstorm"));
        this.world = world;
        this.field_147659_g = true;
        this.field_147666_i = ISound.AttenuationType.NONE;
        // start just above zero and fade in from here
        this.field_147662_b = 0.001F;
    }

    @Override
    public void func_73660_a() {
        Minecraft mc = Minecraft.func_71410_x();
        EntityLivingBase view = mc.field_71451_h;

        // The loop ends once the client world changes or the viewer is gone or in another world.
        if (mc.field_71441_e != world || view == null || view.field_70170_p != world) {
            this.field_147668_j = true;
            return;
        }

        WeatherFx fx = WeatherFx.INSTANCE;
        // Exposure 0 keeps 0.3 of the volume and exposure 1 keeps all of it.
        float shelter = SHELTERED + (1.0F - SHELTERED) * fx.exposure();

        // With everything at 1, the target is the full 0.6.
        float target = fx.stormNearby() * shelter * MAX_VOLUME
                * (0.4F + 0.6F * fx.stormIntensity())
                * (0.45F + 0.55F * Sandstorm.INSTANCE.windExposure());
        // Clamped to 0.75..1.25; a wind factor of 0.6 and no gust give 0.8.
        field_147663_c = Math.max(0.75F,
                Math.min(1.25F, 0.8F + 0.2F * (fx.windFactor() - 0.6F) / 0.9F + 0.15F * fx.gust()));

        // At 0.01 per tick, going from 0 to 0.6 takes 60 ticks.
        level += Math.max(-FADE_PER_TICK, Math.min(FADE_PER_TICK, target - level));
        // stop once faded out with nothing left to fade towards
        if (level <= 0.0F && target <= 0.0F) {
            this.field_147668_j = true;
            return;
        }
        // Held at 0.001 or more while the loop plays.
        this.field_147662_b = Math.max(0.001F, level);

        Sandstorm sandstorm = Sandstorm.INSTANCE;
        // The loop sits 6 blocks upwind of the viewer.
        this.field_147660_d = (float) (view.field_70165_t - sandstorm.windX() * SOURCE_OFFSET);
        this.field_147661_e = (float) view.field_70163_u;
        this.field_147658_f = (float) (view.field_70161_v - sandstorm.windZ() * SOURCE_OFFSET);
    }
}
