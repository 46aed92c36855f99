package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.network.MessageVoicePlayback;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusApplication;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusDecoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusEncoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusSignal;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

import paulscode.sound.SoundSystem;
import paulscode.sound.SoundSystemConfig;

/**
 * Receives Opus voice packets and plays them positionally.
 *
 * <p>Each speaker gets one persistent Paulscode streaming source that is fed
 * decoded 20 ms frames (960 samples at 48 kHz) as they arrive on a dedicated
 * playback thread. Position, gain and filter cutoff are recomputed from the
 * world on the client thread and handed over with every fed buffer.
 */
@SideOnly(Side.CLIENT)
public final class VoicePlayback {

    /**
     * One Opus frame at 48 kHz mono: 960 samples last 20 ms, which matches FRAME_NANOS.
     */
    private static final int FRAME_SAMPLES = 960;
    /** Duration of one frame in nanoseconds. */
    private static final long FRAME_NANOS = 20_000_000L;
    /** How late a real-time frame may be before the timeline is re-anchored. */
    private static final long UNDERRUN_SLACK_NANOS = 10_000_000L;
    /**
     * Room reverb is re-measured at most this often, both for the listener and for each stream, so
     * block scans do not run every render frame.
     */
    private static final long ROOM_SAMPLE_INTERVAL_MS = 250L;
    /** Distance in blocks at which air absorption halves the cutoff. */
    private static final float AIR_ABSORPTION_REFERENCE = 12f;
    /** Lowest cutoff that air absorption alone can reach. */
    private static final float AIR_ABSORPTION_FLOOR_HZ = 2_600f;
    /** Cutoff applied when the listener or the speaker is underwater. */
    private static final float UNDERWATER_CUTOFF_HZ = 550f;
    /**
     * Applied once if either side is underwater and twice if both are, so both underwater gives
     * 0.70 * 0.70 = 0.49.
     */
    private static final float UNDERWATER_GAIN = 0.70f;
    /** A voice from a speaker facing directly away remains audible, but clearly turned away. */
    private static final float FACING_AWAY_GAIN = 0.68f;
    /**
     * The cutoff scales between 45% and 100% of its value with the facing factor, in the same way
     * that gain scales between 0.68 and 1.
     */
    private static final float FACING_AWAY_BRIGHTNESS = 0.45f;
    private static long listenerRoomSampledAt;
    /**
     * Read and written only in updateSourcePositionsNow, so it is not volatile.
     */
    private static VoiceReverb.RoomProfile listenerRoom = VoiceReverb.OUTDOORS;
    /** How long a stream may go without frames before its source is swept. */
    private static final long STREAM_TIMEOUT_NANOS = 4_000_000_000L;
    /** How long after the last frame a voice still counts as speaking. */
    private static final long SPEAKING_HOLD_NANOS = 300_000_000L;
    /**
     * A gap longer than this starts a new talk spurt, which gets two cushion
     * buffers instead of patching a gap inside continuously flowing speech.
     */
    private static final long REPRIME_GAP_NANOS = 200_000_000L;
    /** Backlog above which incoming frames are dropped until it drains to RESUME_BACKLOG_NANOS. */
    private static final long MAX_BACKLOG_NANOS = 400_000_000L;
    /**
     * Because the resume threshold is half the drop threshold, catching up does not switch on and
     * off with every frame.
     */
    private static final long RESUME_BACKLOG_NANOS = 200_000_000L;
    /** Hearing radius used when the configured or synced one is out of range. */
    private static final float DEFAULT_ATTENUATION_DISTANCE = 48f;

    /**
     * Hearing range for the current server session: the radius synced by the
     * server if there is one, otherwise the client config.
     */
    private static float hearingRadius() {
        int synced = VoiceClientController.serverRadius();
        float radius = synced > 0 ? (float) synced : ModConfig.voiceChatRadius;
        // Values outside 8-128 fall back to the default.
        if (radius < 8f || radius > 128f) {
            radius = DEFAULT_ATTENUATION_DISTANCE;
        }
        return radius;
    }

    /**
     * A capacity of 256 frames holds 5.12 s of audio from a single speaker; offer() never blocks
     * the caller, so a full queue drops the frame.
     */
    private static final LinkedBlockingQueue<MessageVoicePlayback> QUEUE =
            new LinkedBlockingQueue<>(256);

    /** Time of the last fed frame per speaker entity ID, for the speaking indicator. */
    static final Map<Integer, Long> LAST_FRAME_AT = new ConcurrentHashMap<>();
    /** Persistent sources keyed by speaker entity ID. */
    private static final Map<Integer, Stream> STREAMS = new ConcurrentHashMap<>();
    private static volatile Thread playbackThread;
    /** Bumped by {@link #dropAll()} and {@link #reset()}: frames decoded before that are not fed. */
    private static volatile int sessionGeneration;
    /** Diagnostic: logged once so a missing sound system cannot hide as repeated noise. */
    private static volatile boolean warnedNoSoundSystem;
    /** Speaker ID used for the local loopback test. */
    public static final int LOOPBACK_SPEAKER_ID = -1;

    private VoicePlayback() {
    }

    // Diagnostic counters along the voice path.
    private static final AtomicLong STAT_ENQUEUED = new AtomicLong();
    private static final AtomicLong STAT_QUEUE_FULL = new AtomicLong();
    private static final AtomicLong STAT_FED = new AtomicLong();
    private static final AtomicLong STAT_DROPPED = new AtomicLong();
    private static final AtomicLong STAT_DECODE_ERRORS = new AtomicLong();

    /** Streaming channels kept free for other sounds. */
    private static final int RESERVED_STREAMING_CHANNELS = 2;
    private static final AtomicLong STAT_STREAMS_STARTED = new AtomicLong();
    private static final AtomicLong STAT_STREAMS_SWEPT = new AtomicLong();
    private static final AtomicLong STAT_UPDATE_NANOS = new AtomicLong();
    private static final AtomicLong STAT_UPDATE_MAX_NANOS = new AtomicLong();
    private static final AtomicLong STAT_UPDATE_CALLS = new AtomicLong();
    private static final AtomicLong STAT_MAX_QUEUE = new AtomicLong();
    /**
     * 300 frames at 20 ms each give 6 s of synthetic audio.
     */
    private static final int WARM_UP_FRAMES = 300;
    /** How long the longest-silent stream must have been idle before a new speaker may take its channel. */
    private static final long IDLE_FOR_EVICTION_NANOS = 300_000_000L;

    public static String statsForTest() {
        long backlogMax = 0;
        long now = System.nanoTime();
        for (Stream s : STREAMS.values()) {
            backlogMax = Math.max(backlogMax, s.playoutDeadlineNanos - now);
        }
        long calls = STAT_UPDATE_CALLS.get();
        return "streams " + STREAMS.size()
                + " of max " + maxStreams()
                + " (started " + STAT_STREAMS_STARTED.get()
                + ", swept " + STAT_STREAMS_SWEPT.get()
                + ", evicted " + STAT_STREAMS_EVICTED.get()
                + ", refused frames " + STAT_STREAMS_REFUSED.get() + ")"
                + ", queue " + QUEUE.size()
                + " (max " + STAT_MAX_QUEUE.get()
                + ", full drops " + STAT_QUEUE_FULL.get() + ")"
                + ", enqueued " + STAT_ENQUEUED.get()
                + ", fed " + STAT_FED.get()
                + ", dropped catching up " + STAT_DROPPED.get()
                + ", decode errors " + STAT_DECODE_ERRORS.get()
                + ", backlog max " + backlogMax / 1_000_000L + " ms"
                + ", position update avg " + String.format(Locale.ROOT, "%.2f",
                calls == 0 ? 0d : STAT_UPDATE_NANOS.get() / (double) calls / 1e6d)
                + " ms, max " + String.format(Locale.ROOT, "%.2f", STAT_UPDATE_MAX_NANOS.get() / 1e6d)
                + " ms over " + calls + " ticks";
    }

    public static void resetStatsForTest() {
        STAT_ENQUEUED.set(0);
        STAT_QUEUE_FULL.set(0);
        STAT_FED.set(0);
        STAT_DROPPED.set(0);
        STAT_DECODE_ERRORS.set(0);
        STAT_STREAMS_STARTED.set(0);
        STAT_STREAMS_SWEPT.set(0);
        STAT_STREAMS_EVICTED.set(0);
        STAT_STREAMS_REFUSED.set(0);
        STAT_UPDATE_NANOS.set(0);
        STAT_UPDATE_MAX_NANOS.set(0);
        STAT_UPDATE_CALLS.set(0);
        STAT_MAX_QUEUE.set(0);
    }

    public static int streamCountForTest() {
        return STREAMS.size();
    }

    /** Queues one frame of the local player's own voice for the loopback test. */
    static void enqueueLoopback(byte[] opusData) {
        MessageVoicePlayback message = new MessageVoicePlayback();
        message.speakerId = LOOPBACK_SPEAKER_ID;
        message.opusData = opusData;
        // Loopback skips the enabled and deafened checks and the enqueue counters; without a
        // player the position stays at the message defaults.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            message.x = (float) mc.field_71439_g.field_70165_t;
            message.y = (float) mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e();
            message.z = (float) mc.field_71439_g.field_70161_v;
        }
        ensureThread();
        QUEUE.offer(message);
    }

    /**
     * Enqueues an incoming voice packet for processing on the playback thread.
     */
    public static void enqueue(MessageVoicePlayback message) {
        // Frames are discarded before the playback thread is started, so a disabled or deafened
        // client never spawns it.
        if (!ModConfig.voiceChatClientEnabled || ModConfig.voiceDeafened) {
            return;
        }
        ensureThread();
        STAT_ENQUEUED.incrementAndGet();
        if (!QUEUE.offer(message)) {
            STAT_QUEUE_FULL.incrementAndGet();
        }
        int depth = QUEUE.size();
        if (depth > STAT_MAX_QUEUE.get()) {
            STAT_MAX_QUEUE.set(depth);
        }
    }

    /**
     * Updates all stream positions, gains and filter cutoffs from the
     * interpolated entity positions.
     */
    public static void updateSourcePositions(float partialTicks) {
        if (STREAMS.isEmpty()) {
            return;
        }
        long started = System.nanoTime();
        try {
            updateSourcePositionsNow(partialTicks);
        } finally {
            long cost = System.nanoTime() - started;
            STAT_UPDATE_NANOS.addAndGet(cost);
            STAT_UPDATE_CALLS.incrementAndGet();
            if (cost > STAT_UPDATE_MAX_NANOS.get()) {
                STAT_UPDATE_MAX_NANOS.set(cost);
            }
        }
    }

    private static void updateSourcePositionsNow(float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        // The camera entity is the listener.
        Entity view = mc.field_71451_h;
        if (mc.field_71441_e == null || view == null) {
            return;
        }

        double listenerX = view.field_70169_q + (view.field_70165_t - view.field_70169_q) * partialTicks;
        double listenerY = view.field_70167_r + (view.field_70163_u - view.field_70167_r) * partialTicks;
        double listenerZ = view.field_70166_s + (view.field_70161_v - view.field_70166_s) * partialTicks;
        long now = System.currentTimeMillis();
        // Uses wall-clock milliseconds, unlike the nanoTime used on the playback side.
        if (now - listenerRoomSampledAt >= ROOM_SAMPLE_INTERVAL_MS) {
            listenerRoomSampledAt = now;
            listenerRoom = VoiceReverb.measure(mc.field_71441_e, listenerX,
                    listenerY + view.func_70047_e(), listenerZ);
        }
        for (Map.Entry<Integer, Stream> entry : STREAMS.entrySet()) {
            Stream stream = entry.getValue();
            // Loopback stays at the listener's origin with gain 1, so voiceVolume and occlusion do
            // not apply to it.
            if (entry.getKey() == LOOPBACK_SPEAKER_ID) {
                stream.setSpatial(true, 0f, 0f, 0f, 1f);
                continue;
            }
            Entity speaker = mc.field_71441_e.func_73045_a(entry.getKey());
            float x, y, z;
            if (speaker != null) {
                x = (float) (speaker.field_70169_q + (speaker.field_70165_t - speaker.field_70169_q) * partialTicks);
                y = (float) (speaker.field_70167_r + (speaker.field_70163_u - speaker.field_70167_r) * partialTicks)
                        + speaker.func_70047_e();
                z = (float) (speaker.field_70166_s + (speaker.field_70161_v - speaker.field_70166_s) * partialTicks);
            } else {
                // Beyond the entity range: the last packet knows where the sender was.
                x = stream.packetX;
                y = stream.packetY;
                z = stream.packetZ;
            }
            double dx = x - listenerX;
            double dy = y - listenerY;
            double dz = z - listenerZ;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Linear falloff to silence at the hearing radius.
            float gain = ModConfig.voiceVolume * falloffGain(distance);
            float cutoff = 20_000f;
            // Blocks between listener and speaker reduce gain and cutoff.
            if (ModConfig.voiceOcclusionEnabled && gain > 0f) {
                VoiceOcclusion.Result occlusion = VoiceOcclusion.measure(
                        mc.field_71441_e, listenerX, listenerY, listenerZ, x, y, z);
                gain *= occlusion.gain;
                cutoff = occlusion.cutoffHz;
            }
            // High frequencies vanish first over distance. The floor prevents a
            // long audible radius from degrading into unnatural low-pass mud.
            float airCutoff = 20_000f
                    / (1f + (float) distance / AIR_ABSORPTION_REFERENCE);
            if (airCutoff < AIR_ABSORPTION_FLOOR_HZ) {
                airCutoff = AIR_ABSORPTION_FLOOR_HZ;
            }
            // The lower of the occlusion cutoff and the air cutoff wins.
            if (airCutoff < cutoff) {
                cutoff = airCutoff;
            }
            // Only loaded speakers have a yaw. Very close speakers skip facing so that the
            // direction cannot jump around at near-zero distance.
            if (speaker != null && distance > 0.5) {
                float facing = facingFactor(speaker, dx, dy, dz, distance);
                gain *= FACING_AWAY_GAIN + (1f - FACING_AWAY_GAIN) * facing;
                cutoff *= FACING_AWAY_BRIGHTNESS + (1f - FACING_AWAY_BRIGHTNESS) * facing;
            }
            boolean listenerUnderwater = mc.field_71439_g != null
                    && mc.field_71439_g.func_70055_a(Material.field_151586_h);
            boolean speakerUnderwater = speaker != null && speaker.func_70055_a(Material.field_151586_h);
            if (listenerUnderwater || speakerUnderwater) {
                cutoff = Math.min(cutoff, UNDERWATER_CUTOFF_HZ);
                gain *= listenerUnderwater && speakerUnderwater ? UNDERWATER_GAIN * UNDERWATER_GAIN
                        : UNDERWATER_GAIN;
            }
            // Read by the playback thread for the next frame that is decoded.
            stream.occlusionCutoffHz = cutoff;
            if (now - stream.roomSampledAt >= ROOM_SAMPLE_INTERVAL_MS) {
                stream.roomSampledAt = now;
                // Each stream's reverb mixes the room around the speaker with the room around the
                // listener, which is refreshed on the same 250 ms cadence.
                stream.room = VoiceReverb.combine(
                        VoiceReverb.measure(mc.field_71441_e, x, y, z), listenerRoom);
            }
            if (speaker != null) {
                gain *= VoicePlayerVolumes.get(speaker.func_110124_au());
            }
            // These values only reach OpenAL when registerSpatial attaches them to the next fed
            // buffer.
            stream.setSpatial(false, x, y, z, gain);
        }
    }

    /**
     * Only horizontal direction counts: the dot product between the yaw vector and the flattened
     * offset from speaker to listener, in the range -1 to 1, is mapped to 0 to 1. A perpendicular
     * offset gives 0.5.
     */
    private static float facingFactor(Entity speaker, double dx, double dy, double dz, double distance) {
        double yaw = Math.toRadians(speaker.field_70177_z);
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A speaker directly above or below has no horizontal direction, so facing is treated as
        // neutral.
        if (flat < 0.001) {
            return 1f;
        }
        double dot = -(lookX * dx + lookZ * dz) / flat;
        return (float) ((dot + 1f) * 0.5);
    }

    /** Test seam for the effective hearing radius. */
    public static float hearingRadiusForTest() {
        return hearingRadius();
    }

    private static float falloffGain(double distance) {
        float radius = hearingRadius();
        if (distance >= radius) {
            return 0f;
        }
        // Covers zero distance, so a speaker standing on the listener gets full gain.
        if (distance <= 0.0) {
            return 1f;
        }
        return (float) (1.0 - (distance / radius));
    }

    /**
     * Drops queued frames and the speaking state. The sources themselves stay
     * in place; idle ones are swept by the playback thread.
     */
    public static void dropAll() {
        // Bumped first, so the playback thread drops any frame it is decoding at this moment.
        sessionGeneration++;
        QUEUE.clear();
        VoicePlayback.LAST_FRAME_AT.clear();
    }

    /** Full reset: removes the sources as well. */
    public static void reset() {
        sessionGeneration++;
        QUEUE.clear();
        VoicePlayback.LAST_FRAME_AT.clear();
        // The map is cleared even without a sound system; in that case the source names are simply
        // forgotten.
        SoundSystem sound = PaulscodeAccess.getSoundSystem();
        for (Stream stream : STREAMS.values()) {
            if (sound != null) {
                sound.removeSource(stream.sourceName);
            }
        }
        STREAMS.clear();
    }

    /**
     * Runs the encoder, decoder and DSP chain once on a low-priority background
     * thread so the first real voice frame does not pay for their initialization.
     */
    public static void warmUpAsync() {
        Thread thread = new Thread(VoicePlayback::warmUp, "BTB Voice Warm-up");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Encodes, decodes and processes a synthetic tone to exercise the codec code paths. */
    private static void warmUp() {
        try {
            OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(ModConfig.voiceBitrate);
            encoder.setComplexity(10);
            encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            encoder.setUseVBR(true);
            OpusDecoder decoder = new OpusDecoder(48000, 1);
            VoiceDsp dsp = new VoiceDsp();
            short[] pcm = new short[FRAME_SAMPLES];
            short[] decoded = new short[FRAME_SAMPLES];
            byte[] packet = new byte[512];
            for (int frame = 0; frame < WARM_UP_FRAMES; frame++) {
                for (int n = 0; n < FRAME_SAMPLES; n++) {
                    pcm[n] = (short) (Math.sin((frame * FRAME_SAMPLES + n) * 0.03) * 3000);
                }
                int length = encoder.encode(pcm, 0, FRAME_SAMPLES, packet, 0, packet.length);
                int samples = decoder.decode(packet, 0, length, decoded, 0, FRAME_SAMPLES, false);
                dsp.process(decoded, samples, 20_000f, 0.3f, 0.6f, 0.5f, 12f);
            }
        } catch (Exception boom) {
            OnePointSevenMod.LOG.warn("Voice codec warm-up failed: {}", boom.toString());
        }
    }

    private static final AtomicLong STAT_STREAMS_REFUSED = new AtomicLong();
    private static final AtomicLong STAT_STREAMS_EVICTED = new AtomicLong();
    private static long lastRefusalLogNanos;

    static int maxStreams() {
        // Never below 1. Example: 8 streaming channels give 6 speakers.
        return Math.max(1, SoundSystemConfig.getNumberStreamingChannels() - RESERVED_STREAMING_CHANNELS);
    }

    /**
     * A voice arrives that has no playback source yet. If all speaker channels
     * are occupied, the longest-silent stream is evicted when it has been idle
     * long enough; otherwise the new speaker is refused for now.
     */
    private static boolean makeRoomForStream(SoundSystem sound, long now) {
        int limit = maxStreams();
        if (STREAMS.size() < limit) {
            return true;
        }
        Map.Entry<Integer, Stream> idle = null;
        for (Map.Entry<Integer, Stream> entry : STREAMS.entrySet()) {
            // The stream with the oldest last frame is the eviction candidate.
            if (idle == null || entry.getValue().lastFrameNanos < idle.getValue().lastFrameNanos) {
                idle = entry;
            }
        }
        // The candidate must also have been silent for at least 300 ms; a speaker who is still
        // talking is never evicted.
        if (idle != null && now - idle.getValue().lastFrameNanos >= IDLE_FOR_EVICTION_NANOS) {
            sound.removeSource(idle.getValue().sourceName);
            STREAMS.remove(idle.getKey());
            // Removing the entry also clears the speaking indicator for the evicted speaker.
            LAST_FRAME_AT.remove(idle.getKey());
            STAT_STREAMS_EVICTED.incrementAndGet();
            return true;
        }
        // The refusal is logged at most once every 10 s; the refused frame itself is counted by
        // the caller.
        if (now - lastRefusalLogNanos > 10_000_000_000L) {
            lastRefusalLogNanos = now;
            OnePointSevenMod.LOG.info("Voice: {} speakers at once is the limit for {} streaming "
                    + "channels; a further speaker waits", limit,
                    SoundSystemConfig.getNumberStreamingChannels());
        }
        return false;
    }

    /**
     * Synchronized, so concurrent enqueues start only one thread; a thread that has died is
     * replaced on the next enqueue.
     */
    private static synchronized void ensureThread() {
        if (playbackThread != null && playbackThread.isAlive()) {
            return;
        }
        Thread thread = new Thread(VoicePlayback::playbackLoop, "BTB Voice Playback");
        thread.setDaemon(true);
        playbackThread = thread;
        thread.start();
    }

    private static void playbackLoop() {
        short[] pcm = new short[FRAME_SAMPLES];
        byte[] pcmBytes = new byte[FRAME_SAMPLES * 2];
        try {
            while (true) {
                // A 500 ms timeout keeps the sweep running while no packets arrive.
                MessageVoicePlayback message = QUEUE.poll(500, TimeUnit.MILLISECONDS);
                // A poll timeout still runs the sweep below, so idle streams
                // are freed on a quiet server too.
                int generation = sessionGeneration;
                SoundSystem sound = PaulscodeAccess.getSoundSystem();
                if (sound == null) {
                    // While no sound system exists, messages are discarded; the warning is logged
                    // only once per run.
                    if (message != null && !warnedNoSoundSystem) {
                        warnedNoSoundSystem = true;
                        OnePointSevenMod.LOG.warn("Voice playback has no sound system to feed "
                                + "(sound off or still loading?)");
                    }
                    continue;
                }

                // After a reload the old sources reference a dead context;
                // whatever is in the map is dead with it.
                if (sound != boundSoundSystem) {
                    STREAMS.clear();
                    VoicePlayback.LAST_FRAME_AT.clear();
                    boundSoundSystem = sound;
                }

                long now = System.nanoTime();

                // Speaker timeout: frees idle channels. The speaking state has
                // its own, much shorter hold (SPEAKING_HOLD_NANOS).
                Iterator<Map.Entry<Integer, Stream>> sweep =
                        STREAMS.entrySet().iterator();
                while (sweep.hasNext()) {
                    Map.Entry<Integer, Stream> entry = sweep.next();
                    Stream idle = entry.getValue();
                    if (now - idle.lastFrameNanos > STREAM_TIMEOUT_NANOS) {
                        sound.removeSource(idle.sourceName);
                        sweep.remove();
                        VoicePlayback.LAST_FRAME_AT.remove(entry.getKey());
                        STAT_STREAMS_SWEPT.incrementAndGet();
                    }
                }

                if (message == null) {
                    continue;
                }
                Stream stream = STREAMS.get(message.speakerId);
                if (message.end) {
                    // Only the speaking state ends; the source stays and plays out.
                    VoicePlayback.LAST_FRAME_AT.remove(message.speakerId);
                    continue;
                }
                // An end marker needs no payload because it is handled above; every other empty
                // frame is ignored.
                if (message.opusData == null || message.opusData.length == 0) {
                    continue;
                }

                boolean fresh = stream == null;
                if (fresh) {
                    if (!makeRoomForStream(sound, now)) {
                        STAT_STREAMS_REFUSED.incrementAndGet();
                        continue;
                    }
                    stream = new Stream(message.speakerId);
                    boolean isLoopback = message.speakerId == LOOPBACK_SPEAKER_ID;
                    OnePointSevenMod.LOG.info("Voice stream started for {}",
                            isLoopback ? "loopback test"
                                    : "entity " + message.speakerId);
                    // A player is a point source; only the loopback test is
                    // played relative to the listener.
                    sound.rawDataStream(VoiceCapture.CAPTURE_FORMAT, false,
                            stream.sourceName, message.x, message.y, message.z, 0, 0f);
                    if (isLoopback) {
                        stream.setSpatial(true, 0f, 0f, 0f, 1f);
                    } else {
                        stream.setSpatial(false, message.x, message.y, message.z,
                                ModConfig.voiceVolume);
                    }
                    // The stream is stored only after its source exists, so the position updater
                    // never sees a stream without a source.
                    STREAMS.put(message.speakerId, stream);
                    STAT_STREAMS_STARTED.incrementAndGet();
                }
                // The cushion restores contiguous demand after true underrun.
                // Transport jitter is absorbed by queue depth, not by adding a
                // second latency policy here.
                boolean burstStart = fresh || now - stream.lastFrameNanos > REPRIME_GAP_NANOS;
                // A new talk spurt gets two frames of silence (40 ms). A stream that ran dry
                // mid-speech, arriving more than 10 ms past its deadline, gets one frame (20 ms).
                if (burstStart || now > stream.playoutDeadlineNanos + UNDERRUN_SLACK_NANOS) {
                    int cushionFrames = burstStart ? 2 : 1;
                    // A zero-filled array is silence in 16-bit PCM: 2 bytes per sample, so 960 * 2
                    // * 2 = 3840 bytes for two frames.
                    byte[] cushion = new byte[FRAME_SAMPLES * 2 * cushionFrames];
                    stream.registerSpatial(cushion);
                    sound.feedRawAudioData(stream.sourceName, cushion);
                    // The timeline is re-anchored at now, so the cushion is counted from the
                    // present and not from a stale deadline.
                    stream.playoutDeadlineNanos = now;
                    stream.catchingUp = false;
                    stream.advancePlayout(now, FRAME_SAMPLES * cushionFrames);
                }
                long backlogNanos = stream.playoutDeadlineNanos - now;
                // Backlog is the audio already fed but not yet played out.
                if (backlogNanos > MAX_BACKLOG_NANOS) {
                    stream.catchingUp = true;
                }
                // A catch-up cycle drains the accumulated burst down to its
                // lower bound. Resuming tightly above that bound would cause
                // a backlog sawtooth and a wider receiver buffer than necessary.
                if (stream.catchingUp) {
                    if (backlogNanos > RESUME_BACKLOG_NANOS) {
                        // The dropped frame still refreshes lastFrameNanos and the speaking state,
                        // so the sweep keeps the source and the indicator stays on while the
                        // backlog drains at real-time speed.
                        stream.droppedFrames++;
                        STAT_DROPPED.incrementAndGet();
                        stream.lastFrameNanos = now;
                        VoicePlayback.LAST_FRAME_AT.put(message.speakerId, now);
                        continue;
                    }
                    stream.catchingUp = false;
                }

                int samples;
                try {
                    samples = stream.decoder.decode(message.opusData, 0, message.opusData.length,
                            pcm, 0, FRAME_SAMPLES, false);
                } catch (Exception decodeError) {
                    stream.decodeErrors++;
                    STAT_DECODE_ERRORS.incrementAndGet();
                    continue;
                }
                // A decode that yields no samples feeds nothing and leaves the timeline and the
                // speaking state unchanged.
                if (samples <= 0) {
                    continue;
                }
                // Occlusion low-pass and room reverb are applied on the receiving side.
                VoiceReverb.RoomProfile room = stream.room;
                stream.dsp.process(pcm, samples, stream.occlusionCutoffHz, room.wet,
                        room.reflectivity, room.damping, room.size);
                // Little-endian 16-bit: low byte first, then the high byte from an arithmetic
                // shift.
                for (int i = 0; i < samples; i++) {
                    pcmBytes[i * 2] = (byte) (pcm[i] & 0xFF);
                    pcmBytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
                }
                // pcmBytes is overwritten by the next frame, so every feed gets its own array of
                // exactly samples * 2 bytes.
                byte[] fed = new byte[samples * 2];
                System.arraycopy(pcmBytes, 0, fed, 0, fed.length);
                // A reset during the decode would otherwise refill sources that
                // reset() has just removed. Audio that was already decoded is
                // silently discarded.
                if (generation != sessionGeneration) {
                    continue;
                }
                // The spatial parameters are attached to the buffer before it is handed to the
                // sound system.
                stream.registerSpatial(fed);
                sound.feedRawAudioData(stream.sourceName, fed);
                stream.advancePlayout(now, samples);
                stream.packetX = message.x;
                stream.packetY = message.y;
                stream.packetZ = message.z;
                // Taken after the feed, so the time spent in decoding and DSP does not count as
                // idle time.
                stream.lastFrameNanos = System.nanoTime();
                VoicePlayback.LAST_FRAME_AT.put(message.speakerId, stream.lastFrameNanos);

                stream.fedFrames++;
                STAT_FED.incrementAndGet();
                // Logs the first frame and then every 250th frame, which is every 5 s of
                // continuous speech.
                if (stream.fedFrames == 1 || stream.fedFrames % 250 == 0) {
                    long decodedEnergy = 0;
                    for (int i = 0; i < samples; i++) {
                        decodedEnergy += (long) pcm[i] * pcm[i];
                    }
                    OnePointSevenMod.LOG.info("Voice playback: {} frames fed to {} "
                                    + "({} samples last, decoded rms {}, {} decode errors, "
                                    + "{} dropped catching up, backlog {} ms, volume {})",
                            stream.fedFrames, stream.sourceName, samples,
                            (int) Math.sqrt((double) decodedEnergy / Math.max(1, samples)),
                            stream.decodeErrors, stream.droppedFrames,
                            (stream.playoutDeadlineNanos - now) / 1_000_000L,
                            message.speakerId == LOOPBACK_SPEAKER_ID ? 1f : ModConfig.voiceVolume);
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and ends the loop; the next enqueue starts a new thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Voice playback stopped unexpectedly", e);
        }
    }

    /** Whether a frame from this entity was fed within the speaking hold. */
    public static boolean isSpeaking(int entityId) {
        Long last = LAST_FRAME_AT.get(entityId);
        // The speaking indicator holds for 300 ms after the last fed or dropped frame.
        return last != null && System.nanoTime() - last < SPEAKING_HOLD_NANOS;
    }

    /** The sound system instance to which the source names registered by us still belong. */
    private static SoundSystem boundSoundSystem;

    /**
     * One streaming source per speaker, with its own decoder and DSP state.
     */
    private static final class Stream {
        final String sourceName;
        final OpusDecoder decoder;
        final VoiceDsp dsp = new VoiceDsp();
        /** Written by position updates, read per fed frame on the playback thread. */
        volatile float occlusionCutoffHz = 20_000f;
        volatile VoiceReverb.RoomProfile room = VoiceReverb.OUTDOORS;
        /**
         * Written only by the position updater.
         */
        long roomSampledAt;

        volatile long lastFrameNanos;
        /** Time at which everything queued so far has played out. */
        long playoutDeadlineNanos;
        boolean catchingUp;
        /**
         * Last position reported in a packet, used when the speaker entity is
         * not loaded on this client.
         */
        volatile float packetX;
        volatile float packetY;
        volatile float packetZ;
        int fedFrames;
        int decodeErrors;
        int droppedFrames;

        void advancePlayout(long now, int sampleCount) {
            // A deadline in the past means everything fed so far has already played, so the new
            // audio is counted from now.
            if (playoutDeadlineNanos < now) {
                playoutDeadlineNanos = now;
            }
            // Multiplying before dividing keeps exact integer nanoseconds: 960 samples give 20 ms,
            // 1920 give 40 ms, and 480 give 10 ms.
            playoutDeadlineNanos += FRAME_NANOS * sampleCount / FRAME_SAMPLES;
        }

        /**
         * Spatial parameters handed to VoiceAlBridge with each fed buffer.
         * Loopback is played relative to the listener.
         */
        private volatile boolean alRelative;
        private volatile float alX;
        private volatile float alY;
        private volatile float alZ;
        private volatile float alGain = 1f;

        /**
         * The source name is "btbvoice" plus the speaker ID, so loopback uses "btbvoice-1".
         */
        Stream(int speakerId) {
            sourceName = "btbvoice" + speakerId;
            // Set from the start, so that the sweep does not remove the new
            // source while its cushion plays out.
            lastFrameNanos = System.nanoTime();
            try {
                decoder = new OpusDecoder(48000, 1);
            } catch (Exception e) {
                throw new IllegalStateException("Opus decoder init failed", e);
            }
        }

        /**
         * Written by the client thread and read by the playback thread. Each field is volatile on
         * its own, so one buffer may combine fields from two consecutive updates.
         */
        void setSpatial(boolean relative, float x, float y, float z, float gain) {
            alRelative = relative;
            alX = x;
            alY = y;
            alZ = z;
            alGain = gain;
        }

        void registerSpatial(byte[] buffer) {
            VoiceAlBridge.register(buffer, alRelative, alX, alY, alZ, alGain);
        }
    }

}
