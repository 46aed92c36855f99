package com.talvatra.mc17101.voice;

import net.minecraft.block.Block;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Measures how enclosed the talker is and how far the echoes will travel for
 * voice chat, and turns that into a reverb send amount plus the damping
 * handed to {@link VoiceDsp}.
 *
 * <h3>Three signals, one ceiling</h3>
 * <ol>
 *   <li><b>Enclosure</b> — walls and roof in the near field: how much of the
 *       sphere around the talker stops within the probe distance?</li>
 *   <li><b>Echo distance</b> — the mean free path. A vaulted hall lets sound
 *       fly; a four-block corridor does not.</li>
 *   <li><b>Reflectivity</b> — averaged from {@link VoiceAcoustics} over the
 *       probed walls; a brick cave rings, a lined box does not.</li>
 * </ol>
 *
 * Probes are straight ray scans through the loaded world, and they are coarse:
 * step 1.
 *
 * Open sky above the talker cuts the enclosure to a quarter: a roof is what
 * makes a room, and exposed-to-sky is the Minecraft idiom for "outside" even
 * when a tree or a balcony overhang puts a stray wall in some probe.
 */
@cpw.mods.fml.relauncher.SideOnly(cpw.mods.fml.relauncher.Side.CLIENT)
public final class VoiceReverb {

    private static final double PROBE_DISTANCE = 20D; // blocks; beyond this, outside
    private static final double PROBE_STEP = 1D;
    private static final float MAX_WET = 0.42F;

    /** Probe directions: the six faces plus eight corner-ish rays so an L-shaped
     *  room (wall to the right, open front) still reads as enclosed. */
    private static final double[][] PROBES = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
            {0.577, 0.577, 0.577}, {-0.577, 0.577, 0.577}, {0.577, 0.577, -0.577}, {-0.577, 0.577, -0.577},
            {0.577, -0.577, 0.577}, {-0.577, -0.577, 0.577}, {0.577, -0.577, -0.577}, {-0.577, -0.577, -0.577}
    };

    public static final class RoomProfile {
        public final float wet;           // 0..1 reverb send
        public final float reflectivity;  // 0..1, wall hardness
        public final float damping;       // 0..1 for VoiceDsp
        public final float size;          // mean free path in blocks

        RoomProfile(float wet, float reflectivity, float damping, float size) {
            this.wet = wet;
            this.reflectivity = reflectivity;
            this.damping = damping;
            this.size = size;
        }
    }

    /**
     * A wet of 0 lets VoiceDsp ease below its threshold and bypass the reverb entirely.
     */
    public static final RoomProfile OUTDOORS = new RoomProfile(0F, 0.6F, 0.5F, (float) PROBE_DISTANCE);

    private VoiceReverb() {
    }

    /**
     * Profile of one point in the world. Reads only loaded blocks; a probe
     * stops at the first unloaded one.
     */
    public static RoomProfile measure(World world, double x, double y, double z) {
        if (!com.talvatra.mc17101.core.config.ModConfig.voiceReverbEnabled || world == null) {
            return OUTDOORS;
        }
        int hits = 0;
        double freeSum = 0D;
        float reflectSum = 0F;
        int reflectSamples = 0;
        for (double[] direction : PROBES) {
            // A probe that reaches 20 blocks, or stops at an unloaded block, counts as full free
            // path and no hit.
            double travelled = PROBE_DISTANCE;
            Block stop = null;
            // Sampling starts one block out, so the talker's own block never counts as a wall.
            // Each probe takes at most 20 lookups.
            for (double step = PROBE_STEP; step <= PROBE_DISTANCE; step += PROBE_STEP) {
                int bx = MathHelper.func_76128_c(x + direction[0] * step);
                int by = MathHelper.func_76128_c(y + direction[1] * step);
                int bz = MathHelper.func_76128_c(z + direction[2] * step);
                if (!world.func_72899_e(bx, by, bz)) {
                    break;
                }
                Block block = world.func_147439_a(bx, by, bz);
                if (VoiceAcoustics.isWall(block)) {
                    travelled = step;
                    stop = block;
                    break;
                }
            }
            freeSum += travelled;
            if (stop != null) {
                hits++;
                reflectSum += VoiceAcoustics.reflectivity(stop);
                reflectSamples++;
            }
        }
        // This is the fraction of the 14 probes that hit a wall.
        float enclosure = (float) hits / PROBES.length;
        // Exposed sky above the talker's column kills most of the enclosure
        // (a stray wall under a tree should not reverb the speaker).
        if (MathHelper.func_76128_c(y) >= world.func_72874_g(MathHelper.func_76128_c(x), MathHelper.func_76128_c(z))) {
            enclosure *= 0.25F;
        }
        // With no hits, reflectivity falls back to the same 0.6 as OUTDOORS.
        float reflectivity = reflectSamples > 0 ? reflectSum / reflectSamples : 0.6F;
        // Enclosure counts quadratically: a half-open space gets far less
        // reverb than a closed one.
        float wet = enclosure * enclosure * reflectivity * MAX_WET;
        float size = (float) (freeSum / PROBES.length);
        // Hard walls ring longer; soft materials and small rooms damp more.
        float smallness = (float) (size / PROBE_DISTANCE); // 0 tiny-room .. 1 open
        // For example, reflectivity 0.8 and smallness 0.25 give 1 − (0.35 + 0.36 + 0.0375) ≈ 0.25.
        // The clamps hold the value within 0.05..0.9 whatever reflectivity arrives.
        float damping = 1F - (0.35F + reflectivity * 0.45F + smallness * 0.15F);
        if (damping < 0.05F) damping = 0.05F;
        if (damping > 0.9F) damping = 0.9F;
        return new RoomProfile(wet, reflectivity, damping, size);
    }

    /**
     * Combines the speaker's room and the listener's room: the wet amounts
     * add up (capped at the same ceiling), and the wetter room supplies the
     * reflectivity, damping and size.
     */
    public static RoomProfile combine(RoomProfile speakerRoom, RoomProfile listenerRoom) {
        if (speakerRoom == null) return listenerRoom == null ? OUTDOORS : listenerRoom;
        if (listenerRoom == null) return speakerRoom;
        // This equals 1 − (1 − a)(1 − b), so the result is never below either room. For example,
        // 0.3 and 0.3 give 0.51, which is capped to 0.42.
        float wet = speakerRoom.wet + listenerRoom.wet * (1F - speakerRoom.wet);
        if (wet > MAX_WET) wet = MAX_WET;
        // On a tie, the speaker's room wins.
        RoomProfile dominant = speakerRoom.wet >= listenerRoom.wet ? speakerRoom : listenerRoom;
        return new RoomProfile(wet, dominant.reflectivity, dominant.damping, dominant.size);
    }
}
