package com.talvatra.mc17101.voice;

import net.minecraft.block.Block;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Occlusion — the muffling solid blocks put on a voice passing through them.
 * Anything between the speaker and the listener that {@link VoiceAcoustics}
 * treats as a wall quiets the voice and dulls it toward a muffled rumble.
 *
 * <ol>
 *   <li>Walk the segment between listener and speaker in half-block steps,
 *       capped at {@link #MAX_SAMPLES} samples.</li>
 *   <li>Every sample inside a wall block multiplies in that block's
 *       {@link VoiceAcoustics} transmission.</li>
 *   <li>The product is raised to the actual sample length, so the result
 *       scales with how far the sound travels through material.</li>
 * </ol>
 *
 * The surviving fraction sets the gain (floored at {@link #MINIMUM_GAIN}) and
 * the lowpass cutoff; an unobstructed line stays exactly
 * {@link #OPEN_CUTOFF_HZ}.
 */
@cpw.mods.fml.relauncher.SideOnly(cpw.mods.fml.relauncher.Side.CLIENT)
public final class VoiceOcclusion {

    private VoiceOcclusion() {}

    /** Floor so a fully-buried speaker does not vanish to pure silence. */
    private static final float MINIMUM_GAIN = 0.16f;

    /** Lowpass cutoff with nothing in the way (no filtering). */
    public static final float OPEN_CUTOFF_HZ = 20000f;
    /** Lowpass cutoff at the fully muffled end. */
    private static final float BURIED_CUTOFF_HZ = 400f;

    /** Sampling resolution along the segment. Smaller catches thinner walls at
     *  the cost of more block lookups per update (capped below). */
    private static final double STEP = 0.5D;
    private static final int MAX_SAMPLES = 160; // hard ceiling on lookups per update

    public static final class Result {
        public final float gain;
        public final float cutoffHz;
        Result(float gain, float cutoffHz) { this.gain = gain; this.cutoffHz = cutoffHz; }
    }

    private static final Result CLEAR = new Result(1f, OPEN_CUTOFF_HZ);

    public static Result measure(World world, double lx, double ly, double lz, double sx, double sy, double sz) {
        if (world == null) return CLEAR;
        double dx = sx - lx;
        double dy = sy - ly;
        double dz = sz - lz;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Below one step, total would be 0 and actualStep would divide by zero.
        if (length < STEP) return CLEAR; // whispering into your own face

        // A 10-block line gives 20 samples at 0.5 each. A 100-block line is capped at 160 samples,
        // making each step 0.625 blocks.
        int total = (int) (length / STEP);
        if (total > MAX_SAMPLES) total = MAX_SAMPLES;
        double actualStep = length / total;

        // Cumulative transmission product over all samples.
        double product = 1.0D;
        // These sentinels make the first sample always perform a lookup.
        int lastBx = Integer.MIN_VALUE, lastBy = Integer.MIN_VALUE, lastBz = Integer.MIN_VALUE;
        float lastTransmission = 1f;

        // Starting at 1 and stopping before total means the listener's and speaker's own end
        // points are never sampled.
        for (int i = 1; i < total; i++) {
            double t = (double) i / total;
            int bx = MathHelper.func_76128_c(lx + dx * t);
            int by = MathHelper.func_76128_c(ly + dy * t);
            int bz = MathHelper.func_76128_c(lz + dz * t);

            // Half-block sampling often lands in the same block several times
            // in a row. Skip the repeat lookup.
            float transmission;
            if (bx == lastBx && by == lastBy && bz == lastBz) {
                transmission = lastTransmission;
            } else {
                lastBx = bx; lastBy = by; lastBz = bz;
                transmission = 1f;
                // Unloaded blocks count as open air.
                if (world.func_72899_e(bx, by, bz)) {
                    Block block = world.func_147439_a(bx, by, bz);
                    if (VoiceAcoustics.isWall(block)) {
                        transmission = VoiceAcoustics.transmission(block);
                    }
                }
                lastTransmission = transmission;
            }

            if (transmission != 1f) {
                product *= (double) transmission;
            }
        }

        // Each sample is weighted by its length. For example, two half-block samples in a 0.5
        // block give 0.25^0.5 = 0.5, which is one block's worth.
        float surviving = product >= 1.0 ? 1f : (float) Math.pow(product, actualStep);
        // Near-clear is snapped to exactly clear, so the cutoff is 20 kHz and VoiceDsp skips
        // filtering.
        if (surviving >= 0.999f) return CLEAR;
        float gain = surviving < MINIMUM_GAIN ? MINIMUM_GAIN : surviving;
        // Loudness and brightness stay coupled: a quieter source is dulled a
        // little more too, so the muffle reads as distance through a wall
        // rather than as two unrelated effects.
        float brightness = surviving * surviving;
        // For example, surviving 0.5 gives a brightness of 0.25 and a cutoff of 400 + 0.25 × 19600
        // = 5300 Hz.
        float cutoff = BURIED_CUTOFF_HZ + brightness * (OPEN_CUTOFF_HZ - BURIED_CUTOFF_HZ);
        return new Result(gain, cutoff);
    }
}
