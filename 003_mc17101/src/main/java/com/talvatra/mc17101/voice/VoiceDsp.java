package com.talvatra.mc17101.voice;

/**
 * Cheap per-source DSP applied to decoded voice before it hits OpenAL:
 * <ul>
 *   <li>a one-pole lowpass, the classic muffled-by-wall filter;</li>
 *   <li>a small Schroeder reverb (four damped comb filters into two serial
 *       allpasses — the tail) fed together with three early-reflection taps
 *       for the discrete echo a confined space produces, driven by the measured
 *       room so the same voice sounds dry in the open and cavernous in a
 *       hall.</li>
 * </ul>
 * This is done in software on the PCM the channel already queues. Buffer sizes
 * and cost are fixed; one instance per source keeps the reverb tail continuous
 * from frame to frame.
 */
@cpw.mods.fml.relauncher.SideOnly(cpw.mods.fml.relauncher.Side.CLIENT)
public final class VoiceDsp {

    /**
     * All delays and cutoff coefficients are computed in samples at this rate.
     */
    private static final float SAMPLE_RATE = 48000f;

    // Schroeder comb delays in samples — incommensurate so the echo density
    // climbs without ringing on a single pitch.
    private static final int[] COMB_DELAYS = {1687, 1801, 1951, 2053};
    // Allpass widens and smears the comb output into a tail.
    private static final int[] ALLPASS_DELAYS = {289, 97};
    private static final float ALLPASS_FEEDBACK = 0.5f;
    // Comb feedback is mapped from the room's reflectivity: a tiled cave keeps
    // most of its sound, an open field loses it fast.
    private static final float MIN_FEEDBACK = 0.60f;
    private static final float MAX_FEEDBACK = 0.92f;

    private final float[][] combBuffers = new float[COMB_DELAYS.length][];
    private final int[] combIndices = new int[COMB_DELAYS.length];
    private final float[] combFilterStore = new float[COMB_DELAYS.length];
    private final float[][] allpassBuffers = new float[ALLPASS_DELAYS.length][];
    private final int[] allpassIndices = new int[ALLPASS_DELAYS.length];
    private static final int EARLY_TAPS = 3;
    /**
     * 22400 samples is about 467 ms at 48 kHz.
     */
    private static final int EARLY_BUFFER_SAMPLES = 22_400;
    private static final float[] EARLY_GAINS = {0.70f, 0.50f, 0.34f};
    private static final float SPEED_OF_SOUND = 343f; // m/s, a block is a metre
    private final float[] earlyBuffer = new float[EARLY_BUFFER_SAMPLES];
    private int earlyIndex;

    private float lowpassState;

    // Cutoff and wet are eased toward their targets per sample instead of
    // jumping on each update, so the filter and the comb tail never step and
    // click.
    private float smoothedCutoffCoeff = 1f;
    private float smoothedWet;
    private static final float RAMP_PER_SAMPLE = 0.002f; // time constant of a few ms

    // Where the soft limiter starts bending the wet signal. Echo stacked on top
    // of a loud dry signal can cross full scale; above this knee the
    // compression is gentle, and only signals within a few thousand codes of
    // full scale meet the curve.
    private static final float LIMIT_KNEE = 24_000f;
    private static final float LIMIT_CEILING = 32_767f;

    /**
     * Smooth continuous limiter rather than a hard clip. A hard clip flat-tops
     * the peaks whenever echo stacks onto the dry signal, adding hard upper
     * harmonics. Compressing from 24000 toward the ceiling along a rational
     * curve is gentle at typical listening volumes and approaches the ceiling
     * without a kink.
     */
    private static float softLimit(float value) {
        float magnitude = value < 0f ? -value : value;
        if (magnitude <= LIMIT_KNEE) return value;
        float over = magnitude - LIMIT_KNEE;
        float range = LIMIT_CEILING - LIMIT_KNEE;
        // The slope is 1 at the knee, so the curve joins the linear part without a kink. For
        // example, an input of 32767 gives over = 8767 and an output of 24000 + 8767 × 0.5 ≈
        // 28384. The result approaches 32767 but never reaches it, so the short cast cannot
        // overflow.
        float compressed = LIMIT_KNEE + range * (over / (over + range));
        return value < 0f ? -compressed : compressed;
    }

    public VoiceDsp() {
        for (int i = 0; i < COMB_DELAYS.length; i++) {
            // Each buffer length equals its delay, so the index wraps after exactly that many
            // samples.
            combBuffers[i] = new float[COMB_DELAYS[i]];
        }
        for (int i = 0; i < ALLPASS_DELAYS.length; i++) {
            allpassBuffers[i] = new float[ALLPASS_DELAYS[i]];
        }
    }

    /**
     * @param pcm              decoded samples, processed in place
     * @param samples          how many of them
     * @param cutoffHz         lowpass cutoff; {@literal <= 0} or {@literal >= 20 kHz} is a no-op
     * @param roomWet          0 = treated as dry, larger = more room-filled
     * @param reflectivity     0..1, how hard the room reflects — drives both
     *                         the comb feedback (a hard cave rings, an open
     *                         field dies fast) and how strong the reflections
     *                         are against the dry signal
     * @param damping          0..1, how fast the HF tail dies — closer walls
     *                         and soft materials damp more
     * @param roomSizeBlocks   characteristic echo distance; scales the early
     *                         reflection delay so the flutter tracks the room
     */
    public void process(short[] pcm, int samples, float cutoffHz, float roomWet, float reflectivity,
                        float damping, float roomSizeBlocks) {
        float targetCutoff = cutoffCoefficient(cutoffHz);
        float targetWet = clamp01(roomWet);
        // Reflectivity 0.5 maps to 0.60 + 0.5 × 0.32 = 0.76. The loop gain stays at or below 0.92,
        // so every comb tail decays.
        float feedback = MIN_FEEDBACK + clamp01(reflectivity) * (MAX_FEEDBACK - MIN_FEEDBACK);
        float damp = clamp01(damping);
        // The echo travels out to the wall and back. For example, a 10-block room gives 2 × 10 /
        // 343 × 48000 ≈ 2798 samples per tap.
        int earlyDelay = (int) (2f * roomSizeBlocks / SPEED_OF_SOUND * SAMPLE_RATE); // metres there + back
        if (earlyDelay < 1) earlyDelay = 1;
        // The cap keeps the third tap at most 3 × 5600 = 16800 samples back, which is under
        // EARLY_BUFFER_SAMPLES. That is why a single wrap is enough when indexing below.
        if (earlyDelay > 5600) earlyDelay = 5600;

        for (int n = 0; n < samples; n++) {
            // See smoothedWet above: the reverb amount must never step per
            // sample, or the tail clicks.
            smoothedCutoffCoeff += (targetCutoff - smoothedCutoffCoeff) * RAMP_PER_SAMPLE;
            smoothedWet += (targetWet - smoothedWet) * RAMP_PER_SAMPLE;

            float dry = pcm[n];
            lowpassState += smoothedCutoffCoeff * (dry - lowpassState);
            float shaped = lowpassState;

            float wet = 0f;
            boolean reflecting = smoothedWet > 0.0005f;
            if (reflecting) {
                // Bypass the tail entirely when there is no room: the delay
                // lines would hold whatever was left over from a previous
                // loud room and bleed it into the open.
                earlyBuffer[earlyIndex] = shaped;
                for (int tap = 0; tap < EARLY_TAPS; tap++) {
                    int index = earlyIndex - earlyDelay * (tap + 1);
                    // One addition is enough because earlyDelay × (tap + 1) never exceeds 16800,
                    // which is less than the 22400-sample buffer.
                    if (index < 0) index += EARLY_BUFFER_SAMPLES;
                    wet += earlyBuffer[index] * EARLY_GAINS[tap] * reflectivity;
                }
                earlyIndex = earlyIndex + 1 < EARLY_BUFFER_SAMPLES ? earlyIndex + 1 : 0;

                float combSum = 0f;
                for (int c = 0; c < COMB_DELAYS.length; c++) {
                    float[] buffer = combBuffers[c];
                    int index = combIndices[c];
                    float out = buffer[index];
                    combSum += out;
                    // One-pole lowpass inside the feedback loop is what makes
                    // the tail darken instead of just repeating.
                    combFilterStore[c] = out * (1f - damp) + combFilterStore[c] * damp;
                    buffer[index] = shaped + combFilterStore[c] * feedback;
                    combIndices[c] = index + 1 < buffer.length ? index + 1 : 0;
                }
                // The four combs are averaged to keep the tail near input level. The early taps
                // join before the allpasses so they get smeared as well.
                float diffused = wet + combSum / COMB_DELAYS.length;
                for (int a = 0; a < ALLPASS_DELAYS.length; a++) {
                    float[] buffer = allpassBuffers[a];
                    int index = allpassIndices[a];
                    float delayed = buffer[index];
                    float input = diffused + delayed * ALLPASS_FEEDBACK;
                    float output = delayed - input * ALLPASS_FEEDBACK;
                    buffer[index] = input;
                    allpassIndices[a] = index + 1 < buffer.length ? index + 1 : 0;
                    diffused = output;
                }
                wet = diffused;
            }

            // Dry is cut by at most half the wet amount, so at a wet of 0.42 it keeps 0.79 of its
            // level.
            float out = shaped * (1f - 0.5f * smoothedWet) + wet * smoothedWet;
            // Gentle compression above the knee instead of a hard clamp, only
            // while the reverb tail is alive — an open field serves the dry
            // sample straight through as a plain float->short cast.
            pcm[n] = (short) (reflecting ? VoiceDsp.softLimit(out) : out);
        }
    }

    private static float cutoffCoefficient(float cutoffHz) {
        if (cutoffHz <= 0f || cutoffHz >= 20_000f) {
            return 1f; // no filtering
        }
        // For example, 1000 Hz gives 1 − exp(−0.1309) ≈ 0.123, and 400 Hz gives about 0.051. The
        // 0.0005 floor corresponds to roughly 3.8 Hz.
        double alpha = 1.0 - Math.exp(-2.0 * Math.PI * cutoffHz / SAMPLE_RATE);
        if (alpha < 0.0005) alpha = 0.0005;
        if (alpha > 1.0) alpha = 1.0;
        return (float) alpha;
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
