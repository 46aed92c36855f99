/*
 * Plays a looping ocean ambience that follows the client player, re-measuring the nearby sea with
 * a ShoreSurvey on a tick timer and turning the result into source position, pitch and volume on
 * every update. Each update first ends the sound if the player is dead or the player or world no
 * longer match the ones it started with, then may resurvey, moves the source toward the sea and
 * steps a fade level up toward a configured maximum while the playback conditions hold, or down
 * otherwise. The survey and the qualifies flag are the state that resurvey writes and the update
 * reads.
 */
package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.MovingSound;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Ocean ambience loop that follows the player.
 *
 * Volume scales with {@code survey.strength}, the sea weight found on a 16- and
 * 32-block ring around the player, and is further shaped by height, being
 * underwater and being sheltered from the sky. The source is offset towards the
 * sea direction the survey reports.
 */
@SideOnly(Side.CLIENT)
public final class OceanSound extends MovingSound {

    private static final int BIOME_CHECK_INTERVAL_TICKS = 20;
    private static final int INITIAL_TIMER_RANDOMNESS = 20;

    /**
     * Playback needs y strictly between 40 and 110; at y = 94 the high fade gives (110 - 94) /
     * (110 - 78) = 0.5, times the 0.75 high-layer factor, so 0.375 of the fade level.
     */
    private static final double MIN_OCEAN_HEIGHT = 40.0D;
    private static final double HIGH_FADE_START = 78.0D;
    private static final double HIGH_FADE_END = 110.0D;
    private static final double SURFACE_THRESHOLD = 62.0D;
    private static final double DEEP_LAYER_MAX = 52.0D;
    private static final double HIGH_LAYER_MIN = 66.0D;

    private static final float SOURCE_OFFSET = 6.0F;
    private static final float SHELTERED_VOLUME_MULT = 0.35F;
    private static final float INITIAL_VOLUME = 0.001F;
    private static final float MAX_VOLUME_BASE = 0.3F;
    /**
     * Applied once per tick, so climbing from 0.001 to the full 0.3 takes about 150 ticks, and
     * fading back out takes about as long.
     */
    private static final float FADE_RATE = 0.002F;
    private static final float DEEP_LAYER_VOLUME_MULT = 0.5F;
    private static final float HIGH_LAYER_VOLUME_MULT = 0.75F;
    private static final float UNDERWATER_VOLUME_MULT = 0.75F;
    private static final float PITCH_UNDERWATER = 0.4F;
    private static final float PITCH_NORMAL = 1.0F;

    private final EntityPlayer player;
    private final World world;
    /**
     * The ramp level before any multiplier; the volume actually set is derived from it each tick.
     */
    private float fadeLevel = INITIAL_VOLUME;
    private int checkTimer = 0;
    private final ShoreSurvey survey = new ShoreSurvey();
    private boolean qualifies = true;

    /** Starts from a copy of the given survey. */
    public OceanSound(EntityPlayer player, ShoreSurvey initialSurvey) {
        super(new ResourceLocation("mc17101:ocean.ambience"));
        this.player = player;
        this.world = player.field_70170_p;
        this.field_147659_g = true;
        // With no distance attenuation, the six-block offset changes only where the sound seems to
        // come from, not how loud it is.
        this.field_147666_i = ISound.AttenuationType.NONE;
        this.field_147662_b = INITIAL_VOLUME;
        this.fadeLevel = INITIAL_VOLUME;
        // The three values are copied, so later changes to the caller's survey do not reach this
        // sound.
        this.survey.strength = initialSurvey.strength;
        this.survey.dirX = initialSurvey.dirX;
        this.survey.dirZ = initialSurvey.dirZ;
        // Starting between 0 and 19 spreads the first resurvey over different ticks.
        this.checkTimer = world.field_73012_v.nextInt(BIOME_CHECK_INTERVAL_TICKS);
    }

    /**
     * Measure the coast around the player. Called every
     * {@link #BIOME_CHECK_INTERVAL_TICKS} ticks.
     *
     * If the biome at the player's position cannot be read, the previous survey
     * is kept.
     */
    private void resurvey() {
        if (player.field_70170_p == null) {
            return;
        }
        // Floored, not cast: x = -0.5 gives block -1, where the (int) cast gives 0.
        int x = (int) Math.floor(player.field_70165_t);
        int z = (int) Math.floor(player.field_70161_v);
        BiomeGenBase here;
        try {
            here = player.field_70170_p.func_72807_a(x, z);
        } catch (RuntimeException unpopulated) {
            return;
        }
        if (here == null) {
            return;
        }
        // A failed check zeroes strength, so the final volume drops to zero on the next update
        // even while fadeLevel is still fading out; the old direction is left in place.
        qualifies = ShoreSurvey.qualifiesAt(player.field_70170_p, here, x, z);
        if (!qualifies) {
            survey.strength = 0F;
            return;
        }
        // The order matters: includeOwn can only raise strength, so running it before measure
        // would let measure overwrite it. If no probe is loaded, measure keeps the old strength.
        survey.measure(player.field_70170_p, player.field_70165_t, player.field_70161_v);
        survey.includeOwn(player.field_70170_p, here, x, z);
    }

    @Override
    public void func_73660_a() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (player.field_70128_L || player.field_70170_p == null
                || player.field_70170_p != world
                || mc.field_71439_g != player
                || mc.field_71441_e != world) {
            // Marks the sound finished, so it does not stay attached to a stale player or world.
            this.field_147668_j = true;
            return;
        }
        if (checkTimer++ >= BIOME_CHECK_INTERVAL_TICKS) {
            checkTimer = 0;
            resurvey();
        }

        // dir has length at most 1, so the source sits up to six blocks toward the sea; with the
        // sea all around, dir is near zero and the source stays on the player.
        field_147660_d = (float) (player.field_70165_t + survey.dirX * SOURCE_OFFSET);
        field_147661_e = (float) player.field_70163_u;
        field_147658_f = (float) (player.field_70161_v + survey.dirZ * SOURCE_OFFSET);

        final int eyeX = (int) Math.floor(player.field_70165_t);
        final int eyeY = (int) Math.floor(player.field_70163_u + player.func_70047_e());
        final int eyeZ = (int) Math.floor(player.field_70161_v);

        final boolean isHeadInWater = player.field_70170_p
                .func_147439_a(eyeX, eyeY, eyeZ)
                .func_149688_o() == Material.field_151586_h;
        field_147663_c = isHeadInWater ? PITCH_UNDERWATER : PITCH_NORMAL;

        final double y = player.field_70163_u;
        final boolean inAllowedHeight = y > MIN_OCEAN_HEIGHT && y < HIGH_FADE_END;
        // Below y = 62 a dry player, for example in a cave at y = 50, gets no sound.
        final boolean isSurfaceOrSwimming = y >= SURFACE_THRESHOLD
                || player.func_70055_a(Material.field_151586_h);
        final boolean configEnabled = ModConfig.oceanAmbienceEnabled;

        final boolean shouldPlay = qualifies
                && survey.strength > 0F
                && inAllowedHeight
                && isSurfaceOrSwimming
                && configEnabled;

        final float targetMax = MAX_VOLUME_BASE * ModConfig.oceanAmbienceVolume;

        if (shouldPlay) {
            // If the configured volume is lowered, a fadeLevel above the new target is not reduced
            // here; the clamp below caps the output instead.
            if (fadeLevel < targetMax) {
                fadeLevel += FADE_RATE;
            }
        } else {
            if (fadeLevel > 0F) {
                // Starting from 0.001, one step gives -0.001, and the next update ends the sound;
                // the clamp below keeps that negative value from reaching the volume.
                fadeLevel -= FADE_RATE;
            } else {
                this.field_147668_j = true;
            }
        }

        float finalVol = fadeLevel;

        // Scaled by how much sea the survey found.
        finalVol *= survey.strength;

        if (y <= DEEP_LAYER_MAX) {
            finalVol *= DEEP_LAYER_VOLUME_MULT;
        } else if (y >= HIGH_LAYER_MIN) {
            finalVol *= HIGH_LAYER_VOLUME_MULT;
        }

        if (y > HIGH_FADE_START) {
            finalVol *= (float) ((HIGH_FADE_END - y) / (HIGH_FADE_END - HIGH_FADE_START));
        }

        // Being underwater takes precedence, so the sky check only applies with the head out of
        // water.
        if (isHeadInWater) {
            finalVol *= UNDERWATER_VOLUME_MULT;
        } else if (!player.field_70170_p.func_72937_j(eyeX, eyeY, eyeZ)) {
            finalVol *= SHELTERED_VOLUME_MULT;
        }

        if (finalVol > targetMax) {
            finalVol = targetMax;
        }
        if (finalVol < 0F) {
            finalVol = 0F;
        }

        this.field_147662_b = finalVol;
    }

    /** Whether this sound belongs to the given player in the world it was started in. */
    boolean isFor(EntityPlayer currentPlayer) {
        // Also requires the player to still be in the world the sound was created in.
        return currentPlayer == player
                && currentPlayer != null
                && currentPlayer.field_70170_p == world;
    }
}
