package com.talvatra.mc17101.client.weather;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ITickableSound;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;

/** Client-side sandstorm: blows sand grains around the viewer, tracks the wind
 *  and the viewer's shelter from it, and keeps the storm's loop sound going. */
@SideOnly(Side.CLIENT)
final class Sandstorm {

    static final Sandstorm INSTANCE = new Sandstorm();

    /**
     * Grains spawn in a 28-block square around the viewer, shifted 6 blocks upwind.
     */
    private static final double RADIUS = 14.0;
    private static final double UPWIND = 6.0;
    private static final double MIN_EYE_DISTANCE_SQ = 3 * 3;
    // particles-setting aware: All, Decreased, Minimal
    private static final float[] ATTEMPTS = { 44.0F, 20.0F, 5.0F };
    /** Share of grains that hop rather than drift. */
    private static final float HOPPING_SHARE = 0.65F;
    private static final double HOP_MEAN_HEIGHT = 0.5;
    /** Thickness above the ground that the drifting grains may occupy. */
    private static final double DUST_LAYER = 6.0;
    /** A solid block within this many blocks upwind shelters the spot from the wind. */
    private static final int LEE_REACH = 3;
    /** How many blocks upwind the exposure check looks. */
    private static final int EXPOSURE_REACH = 12;
    /** Ticks between exposure measurements. */
    private static final int EXPOSURE_INTERVAL = 5;
    /** Ticks a new loop gets before it is checked for having stopped playing. */
    private static final int SOUND_START_GRACE = 40;

    private final Random rand = new Random();

    private SandstormSound sound;
    private int soundAge;
    // Wind direction; it drifts over time (see tick).
    private float windX = -1.0F, windZ;
    private float speed;
    private float windExposure = 1.0F;
    private float exposureTarget = 1.0F;
    private int exposureTimer;

    private Sandstorm() {}

    float windX() {
        return windX;
    }

    float windZ() {
        return windZ;
    }

    /** How exposed the viewer is to the wind, 0.3 sheltered to 1 open; smoothed. */
    float windExposure() {
        return windExposure;
    }

    void tick(Minecraft mc, WorldClient world, EntityLivingBase view,
              float strength, float intensity, float wind, float gust,
              float redShare, float thunder) {
        long time = world.func_82737_E();
        // At 24000 ticks a day, the slow swing repeats every 3.1 days and the wobble every 0.37.
        double days = time / 24000.0;
        // The heading swings slowly over days, with a faster small wobble on top.
        double heading = Math.PI + 0.55 * Math.sin(days * 2 * Math.PI / 3.1 + 0.7)
                + 0.25 * Math.sin(days * 2 * Math.PI / 0.37);
        // The heading stays within π ± 0.8, so windX always lies between -1 and about -0.70.
        windX = (float) Math.cos(heading);
        windZ = (float) Math.sin(heading);
        // gusts and thunder speed the wind up
        speed = (0.35F + 0.45F * gust) * wind * (1.0F + 0.25F * thunder);

        // Exposure is measured every 5th tick; in between, only the smoothing below runs.
        if (++exposureTimer >= EXPOSURE_INTERVAL) {
            exposureTimer = 0;
            exposureTarget = measureExposure(world, view);
        }
        // ease toward the last measurement
        windExposure += (exposureTarget - windExposure) * 0.1F;

        // A new loop starts only while a storm is near and the held loop is absent, done or found
        // silent; the new one replaces the reference.
        if (WeatherFx.INSTANCE.stormNearby() > 0.01F && soundGone(mc)) {
            sound = new SandstormSound(world);
            soundAge = 0;
            mc.func_147118_V().func_147682_a(sound);
        }
        // Weak storms still update wind, exposure and sound; only the grains are skipped.
        if (strength < 0.02F) {
            return;
        }
        int setting = MathHelper.func_76125_a(mc.field_71474_y.field_74362_aa, 0, 2);
        // For example, strength 1, intensity 0.5 and setting All give 1 × 0.6 × 44 = 26.4
        // attempts.
        spawnGrains(mc, world, view, strength * (0.2F + 0.8F * intensity) * ATTEMPTS[setting], redShare);
    }

    private void spawnGrains(Minecraft mc, WorldClient world, EntityLivingBase view,
                             float count, float redShare) {
        // The fraction acts as a chance: 26.4 gives 27 attempts 40% of the time and 26 otherwise.
        int n = (int) count;
        if (rand.nextFloat() < count - n) {
            n++;
        }
        double eyeY = view.field_70163_u + view.func_70047_e();
        for (int i = 0; i < n; i++) {
            double x = view.field_70165_t + (rand.nextDouble() * 2.0 - 1.0) * RADIUS - windX * UPWIND;
            double z = view.field_70161_v + (rand.nextDouble() * 2.0 - 1.0) * RADIUS - windZ * UPWIND;
            int bx = MathHelper.func_76128_c(x);
            int bz = MathHelper.func_76128_c(z);
            int surface = world.func_72874_g(bx, bz);
            // Columns with a surface at or below 0, or where rainsAt holds, get no grain.
            if (surface <= 0 || rainsAt(world, bx, surface, bz)) {
                continue;
            }
            Block ground = world.func_147439_a(bx, surface - 1, bz);
            float loose = looseness(ground);
            // looser ground lifts more grains, and only loose ground lifts hoppers
            boolean hopping = rand.nextFloat() < HOPPING_SHARE;
            // On gravel (0.15) a hopper passes 15% of the time and a drifter 40.5%.
            if (rand.nextFloat() > (hopping ? loose : 0.3F + 0.7F * loose)) {
                continue;
            }
            // hoppers stay near the ground; drifting grains fill the dust layer
            double y = surface + (hopping
                    ? -Math.log(1.0 - rand.nextDouble()) * HOP_MEAN_HEIGHT
                    : 0.3 + rand.nextDouble() * DUST_LAYER);
            // skip grains far above or below eye level
            if (Math.abs(y - eyeY) > 9.0) {
                continue;
            }
            // Grains within 3 blocks of the eye are skipped.
            if ((x - view.field_70165_t) * (x - view.field_70165_t)
                    + (y - eyeY) * (y - eyeY)
                    + (z - view.field_70161_v) * (z - view.field_70161_v) < MIN_EYE_DISTANCE_SQ) {
                continue;
            }
            // only in open air, and not in the lee of a wall
            int by = MathHelper.func_76128_c(y);
            if (!world.func_147437_c(bx, by, bz) || inLee(world, x, by, z, LEE_REACH)) {
                continue;
            }
            // sand texture, red sand by share, unless loose ground lends its own
            Block texture = Blocks.field_150354_m;
            int meta = 0;
            if (rand.nextFloat() < redShare) {
                meta = 1;
            }
            // Sand ground has looseness 1, so it always lends its own block and metadata,
            // replacing the red-sand choice.
            if (loose > 0.0F && (hopping || rand.nextFloat() < loose)) {
                texture = ground;
                meta = world.func_72805_g(bx, surface - 1, bz);
            }
            // each grain's speed scatters a little; hoppers move slower
            float jitter = 0.8F + rand.nextFloat() * 0.4F;
            if (hopping) {
                // The jitter of 0.8..1.2 becomes 0.56..0.84 for hoppers.
                jitter *= 0.7F;
            }
            double vx = windX * speed * jitter;
            double vz = windZ * speed * jitter;
            // Hoppers rise at 0.05..0.17; drifters get -0.021..0.039, biased upward.
            double vy = hopping ? 0.05 + rand.nextDouble() * 0.12 : (rand.nextDouble() - 0.35) * 0.06;
            mc.field_71452_i.func_78873_a(
                    new EntitySandGrainFX(world, x, y, z, vx, vy, vz, texture, meta, hopping));
        }
    }

    /**
     * True when a new loop should start; soundAge counts calls to this, and a held loop found
     * silent after the grace period is stopped first.
     */
    private boolean soundGone(Minecraft mc) {
        if (sound == null || sound.func_147667_k()) {
            return true;
        }
        if (++soundAge < SOUND_START_GRACE) {
            return false;
        }
        if (mc.func_147118_V().func_147692_c(sound)) {
            return false;
        }
        mc.func_147118_V().func_147683_b(sound);
        return true;
    }

    /** For tests: the held loop, or null. */
    ITickableSound soundForTest() {
        return sound;
    }

    /** For tests: is the loop actually playing? */
    boolean soundPlayingForTest(Minecraft mc) {
        return sound != null && mc.func_147118_V().func_147692_c(sound);
    }

    private static boolean rainsAt(World world, int x, int y, int z) {
        BiomeGenBase biome;
        try {
            // If the biome lookup throws, the spot counts as dry so grains can still spawn there.
            biome = world.func_72807_a(x, z);
        } catch (RuntimeException unpopulated) {
            // if the biome lookup fails, treat the spot as dry
            return false;
        }
        return biome != null && biome.func_76738_d()
                && biome.func_150564_a(x, y, z) >= 0.15F;
    }

    /** How loose a surface is, 0..1.  Sand fully, gravel slightly, anything else not. */
    private static float looseness(Block ground) {
        if (ground == Blocks.field_150354_m) {
            return 1.0F;
        }
        if (ground == Blocks.field_150351_n) {
            return 0.15F;
        }
        return 0.0F;
    }

    /** Whether a solid block lies within reach blocks upwind at this height. */
    private boolean inLee(World world, double x, int y, double z, int reach) {
        // Steps one block at a time upwind, from 1 up to reach, at the same height.
        for (int step = 1; step <= reach; step++) {
            int bx = MathHelper.func_76128_c(x - windX * step);
            int bz = MathHelper.func_76128_c(z - windZ * step);
            if (world.func_147439_a(bx, y, bz).func_149688_o().func_76230_c()) {
                return true;
            }
        }
        return false;
    }

    /**
     * How exposed the viewer is to the wind: 1 with no two-block-high solid wall
     * (at eye level and just below) within reach upwind, down to 0.3 right
     * beside one.
     */
    private float measureExposure(World world, EntityLivingBase view) {
        int eye = MathHelper.func_76128_c(view.field_70163_u + view.func_70047_e());
        int nearest = EXPOSURE_REACH + 1;
        // The loop stops at the first wall found, so nearest is the closest one.
        for (int step = 1; step <= EXPOSURE_REACH && nearest > EXPOSURE_REACH; step++) {
            int bx = MathHelper.func_76128_c(view.field_70165_t - windX * step);
            int bz = MathHelper.func_76128_c(view.field_70161_v - windZ * step);
            if (world.func_147439_a(bx, eye, bz).func_149688_o().func_76230_c()
                    && world.func_147439_a(bx, eye - 1, bz).func_149688_o().func_76230_c()) {
                nearest = step;
            }
        }
        // A wall at step 1 gives 0.3 and one at step 12 about 0.94; no wall gives 1.
        if (nearest > EXPOSURE_REACH) {
            return 1.0F;
        }
        // a wall right upwind leaves 0.3, rising with distance
        return 0.3F + 0.7F * (nearest - 1) / (float) EXPOSURE_REACH;
    }

    /**
     * Wind direction and speed are not reset; the next tick recomputes them from world time.
     */
    void reset() {
        sound = null;
        soundAge = 0;
        exposureTarget = 1.0F;
        windExposure = 1.0F;
    }
}
