/*
 * Drives a scripted voice stress run from the client tick. registerIfRequested subscribes an
 * instance only when the marker file exists, and onClientTick then walks a numbered step machine
 * in which next sets the following step and a tick delay. Two daemon threads work beside it: one
 * encodes tone frames into the shared frames array before step 3 reads it, and a Feeder pushes
 * those frames at a fixed pace, either into VoiceServer through fake players or into VoicePlayback
 * for villager ids. World work is handed to the server thread through onServer, which writes to
 * serverLines, and flush moves those lines into the client-side report. finish restores the mute
 * settings, writes the report file, deletes the marker and quits.
 */
package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.network.MessageVoicePlayback;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusApplication;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusEncoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusSignal;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.util.FakePlayer;

import paulscode.sound.SoundSystemConfig;

/**
 * Devtest scenario for the whole voice chain when run with the marker file
 * btb_voice_stress_devtest.txt in the game directory (a flat world is created
 * and a villager hall is built; a report is written next to the marker and
 * the marker is consumed):
 *
 *  - phase A: 12 speakers at 50 Hz through the relay
 *  - phase B: 20 speakers, a flat 1000 frames/s, over the 900/s client ingress cap
 *  - phase C: 12 villager speakers fed straight into playback, without the network
 *  - phase D: one speaker delivers 100 frames at once and then stalls for 1.5 s
 *  - phase E: 4 speakers, deafen switched on and off again
 *
 * The feeder runs on its own thread, independent of the client tick.
 */
@SideOnly(Side.CLIENT)
public final class VoiceStressTest {

    private static final String MARKER = "btb_voice_stress_devtest.txt";

    private static final int TONES = 4;
    /**
     * 50 frames of 960 samples at 48 kHz make one second per tone, since each frame spans 20 ms.
     */
    private static final int FRAMES_PER_TONE = 50;
    private static final int FRAME_SAMPLES = 960;
    private static final int SPEAKERS_A = 12;
    private static final int SPEAKERS_B = 20;
    private static final int ENTITY_SPEAKERS = 12;
    /**
     * 200 client ticks, which at the standard 20 ticks per second gives the 10 s phases that the
     * report names.
     */
    private static final int PHASE_TICKS = 200;
    /**
     * 20 ms, the length of one 960-sample frame at 48 kHz, so the Feeder sends 50 rounds per
     * second; with 20 speakers that is 1000 frames/s.
     */
    private static final long FRAME_INTERVAL_NANOS = 20_000_000L;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Built up only on the client thread and written out by finish, one list entry per line.
     */
    private final List<String> report = new ArrayList<>();
    /** Lines written on the server thread, moved into the report by flush() on the client thread. */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();

    /** Current scenario step; -1 once finished. */
    private int step;
    /**
     * Client ticks left before advance runs again; counted down in onClientTick.
     */
    private int wait;
    /**
     * Counts only ticks on which the main menu is showing, so world creation starts after 40 such
     * ticks.
     */
    private int menuTicks;

    /** The test hall, on flat ground in the overworld. */
    private int px;
    private int gy;
    private int pz;

    /** Look direction forced every tick while holdLook is set. */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    /** Four one-second tones, encoded as Opus frames. */
    private final byte[][][] frames = new byte[TONES][FRAMES_PER_TONE][];
    /**
     * Started once in step 0 and joined in step 3 with a 30 s limit.
     */
    private Thread encoder;
    /**
     * Volatile because the encoder thread writes it and the client thread reads it in step 3.
     */
    private volatile String encodeSummary = "not encoded";

    /** Fake players whose frames go through the server relay. */
    private final List<FakePlayer> fakes = new CopyOnWriteArrayList<>();

    /** Villagers used as speakers fed directly into playback. */
    private final int[] villagerIds = new int[ENTITY_SPEAKERS];
    /**
     * Each row holds x, speaking height and z for the villager at the same index in villagerIds;
     * both arrays are filled by buildHall on the server thread and read by the Feeder and burst.
     */
    private final float[][] villagerPositions = new float[ENTITY_SPEAKERS][3];

    private Feeder feeder;
    /**
     * Filled each tick while a feeder runs and cleared by startFeeder, so fps() covers the current
     * phase only.
     */
    private final List<Integer> fpsSamples = new ArrayList<>();

    /** State of the mute before the test changes it temporarily. */
    private boolean wasMuted;
    private boolean wasDeafened;

    private VoiceStressTest(File marker) {
        this.marker = marker;
    }

    /**
     * Without the marker file in the game directory no handler is registered and none of the steps
     * run.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new VoiceStressTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so each client tick advances at most once; a negative step
        // means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Keep the look direction fixed against mouse input.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        // Sampled only while a feeder is running, so the fps figures reflect the load of the
        // current phase.
        if (feeder != null && mc.field_71439_g != null) {
            sampleFps();
        }
        // After next(n) sets wait to n, advance runs again on the (n+1)-th following tick; next(0)
        // lets it run on the very next tick.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable failure) {
            // A failure is written to the report with its stack trace; step 99 matches no case, so
            // the default branch calls finish once any remaining wait has run out.
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            case 0 -> {
                // Encoding runs on its own thread, overlapping world creation.
                if (encoder == null) {
                    encoder = new Thread(this::encodeTones, "btb-voice-stress-encoder");
                    encoder.setDaemon(true);
                    encoder.start();
                }
                // menuTicks only grows while the main menu is shown, and a world is started once
                // it reaches 40.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    // Starts the test world with a fixed seed in creative mode; next(0) moves to
                    // step 1 on the following tick.
                    mc.func_71371_a("btbvoicestress", "btbvoicestress",
                            new WorldSettings(4848L, WorldSettings.GameType.CREATIVE, false, false,
                                    WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
            }
            case 1 -> {
                // Waits until a world and a player exist and no screen is open, then lets 60 more
                // ticks pass before building.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    next(60);
                }
            }
            case 2 -> {
                // px and pz are the floored player coordinates and gy is one below the floored
                // vertical value, so the hall's walls start at gy + 1.
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // These commands set a fixed time, clear the weather, and stop the day cycle and
                // mob spawning for the rest of the run.
                for (String command : new String[] {
                        "/difficulty 0", "/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // The previous mute and deafen settings are kept here and put back by finish,
                // which also persists them.
                wasMuted = ModConfig.voiceMuted;
                wasDeafened = ModConfig.voiceDeafened;
                ModConfig.voiceMuted = false;
                ModConfig.voiceDeafened = false;
                // buildHall runs later on the server thread, so villagerIds and villagerPositions
                // are not filled yet when this step ends; the 60-tick wait gives it time.
                onServer(this::buildHall);
                // First view from the center of the hall
                view(px + 0.5, gy + 1, pz + 0.5, 0f, 8f);
                next(60);
            }
            case 3 -> {
                try {
                    // Blocks the client thread for up to 30 s if encoding has not finished.
                    encoder.join(30_000L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                flush();
                report.add("config: voice enabled " + ModConfig.voiceChatEnabled
                        + ", client enabled " + ModConfig.voiceChatClientEnabled
                        + ", radius " + ModConfig.voiceChatRadius
                        + ", bitrate " + ModConfig.voiceBitrate
                        + ", occlusion " + ModConfig.voiceOcclusionEnabled
                        + ", reverb " + ModConfig.voiceReverbEnabled
                        + ", was muted " + wasMuted
                        + ", was deafened " + wasDeafened
                        + ", paulscode streaming channels " + SoundSystemConfig.getNumberStreamingChannels());
                report.add("encoded: " + encodeSummary);
                // frames[0][0] is null when the encoder did not produce even its first frame; step
                // 99 then ends the run.
                if (frames[0][0] == null) {
                    report.add("no frames: giving up");
                    step = 99;
                    return;
                }
                // Fake speakers are created on the server thread; the 5-tick wait lets that task
                // run before the feeder reads fakes.
                onServer(() -> createFakes(SPEAKERS_A));
                next(5);
            }

            case 4 -> {
                // phase A
                flush();
                // 12 speakers at one frame each per 20 ms gives 600 frames/s through VoiceServer.
                startFeeder(SPEAKERS_A, true);
                report.add("phase A: " + SPEAKERS_A + " speakers through the server relay for 10 s");
                next(PHASE_TICKS);
            }
            case 5 -> {
                reportPhase("phase A live");
                stopFeeder();
                // 120 ticks, 6 s at 20 ticks per second, is the gap that reportAfterStop refers
                // to.
                next(120);
            }
            case 6 -> {
                reportAfterStop("phase A");
                // Add fake speakers up to the phase B count.
                onServer(() -> createFakes(SPEAKERS_B - fakes.size()));
                // fakes.size() is read when the server task runs, so after phase A's 12 it adds 8
                // with indices 12 to 19; the short wait lets that finish before the feeder starts.
                next(5);
            }
            case 7 -> {
                // phase B
                flush();
                // 20 speakers at 50 rounds per second gives the flat 1000 frames/s named in the
                // report.
                startFeeder(SPEAKERS_B, true);
                report.add("phase B: " + SPEAKERS_B + " speakers through the relay (1000 frames/s,"
                        + " over the client ingress cap of 900/s)");
                next(PHASE_TICKS);
            }
            case 8 -> {
                reportPhase("phase B live");
                stopFeeder();
                next(120);
            }
            case 9 -> {
                // Phase C
                reportAfterStop("phase B");
                // Without the server, each speaker index maps to a villager slot, and frames go
                // into VoicePlayback directly from the feeder thread.
                startFeeder(ENTITY_SPEAKERS, false);
                report.add("phase C: " + ENTITY_SPEAKERS + " villagers as speakers, fed straight into playback");
                next(100);
            }
            case 10 -> {
                // Screenshot while the villagers speak.
                shot("vs01_speaking_hall");
                next(100);
            }
            case 11 -> {
                reportPhase("phase C live");
                stopFeeder();
                next(120);
            }
            case 12 -> {
                reportAfterStop("phase C");
                // Phase D
                VoicePlayback.resetStatsForTest();
                // All 100 frames are enqueued at once on the client thread.
                burst(villagerIds[0], 100);
                report.add("phase D: 100 frames (2 s of audio) delivered at once to one speaker");
                next(60);
            }
            case 13 -> {
                report.add("  " + VoicePlayback.statsForTest());
                report.add("  1.5 s stall, then 50 paced frames");
                // 31 ticks pass with no frames, about the 1.5 s stall, before a single-speaker
                // feeder starts.
                next(30);
            }
            case 14 -> {
                // One speaker maps to slot 0, the same villager that received the burst, which now
                // gets paced frames.
                startFeeder(1, false);
                next(50);
            }
            case 15 -> {
                report.add("  " + VoicePlayback.statsForTest());
                stopFeeder();
                next(100);
            }
            case 16 -> {
                // Phase E
                reportAfterStop("phase D");
                startFeeder(4, false);
                report.add("phase E: 4 speakers, deafen flipped on after 2 s and off after 4 s");
                next(40);
            }
            case 17 -> {
                // Deafen is switched while the four villager feeders keep sending; stats are taken
                // at the switch, 2 s later, and 3 s after it is cleared.
                VoiceClientController.setDeafened(true);
                report.add("  deafened: " + VoicePlayback.statsForTest());
                next(40);
            }
            case 18 -> {
                report.add("  2 s deafened: " + VoicePlayback.statsForTest());
                VoiceClientController.setDeafened(false);
                next(60);
            }
            case 19 -> {
                report.add("  3 s after undeafen: " + VoicePlayback.statsForTest());
                stopFeeder();
                next(100);
            }
            case 20 -> {
                reportAfterStop("phase E");
                // Discard all playback state.
                VoicePlayback.reset();
                report.add("after reset(): " + VoicePlayback.statsForTest());
                // Fake players are untracked in VoiceServer on the server thread before the final
                // stats are read in step 21.
                onServer(this::removeFakes);
                next(5);
            }
            case 21 -> {
                flush();
                // A collection is requested so the heap figure in the final line is closer to what
                // stays reachable after the run.
                System.gc();
                report.add("final: " + VoiceServer.statsForTest() + "; after gc " + heap());
                finish();
            }
            // Step 99, set on failure or on missing frames, lands here.
            default -> finish();
        }
    }

    /**
     * Any running feeder is stopped first, and all counters and fps samples are reset so each
     * phase reports only its own traffic.
     */
    private void startFeeder(int speakers, boolean viaServer) {
        stopFeeder();
        VoicePlayback.resetStatsForTest();
        VoiceAlStats.reset();
        fpsSamples.clear();
        feeder = new Feeder(speakers, viaServer);
        feeder.start();
    }

    /**
     * Does nothing with no feeder; otherwise the thread gets up to 2 s to leave its loop and send
     * its end markers before the reference is dropped.
     */
    private void stopFeeder() {
        if (feeder == null) {
            return;
        }
        feeder.stopFeeding();
        try {
            feeder.join(2000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        feeder = null;
    }

    /**
     * Client figures go into the report now; the server tick line is added on the server thread
     * and reaches the report only at the next flush.
     */
    private void reportPhase(String label) {
        report.add("  " + label + ": " + VoicePlayback.statsForTest()
                + "; server " + VoiceServer.statsForTest() + "; " + fps() + "; " + heap());
        report.add("    " + VoiceAlStats.summary());
        onServer(this::serverStats);
    }

    /** Reports the playback state some time after the end markers were sent. */
    private void reportAfterStop(String label) {
        // Pulls in the server lines left by the previous reportPhase before the post-stop stats
        // are added.
        flush();
        report.add("  " + label + " 6 s after the end markers: " + VoicePlayback.statsForTest()
                + (VoicePlayback.streamCountForTest() == 0 ? " (all sources swept)" : " (SOURCES STILL ALIVE)"));
        report.add("    " + VoiceAlStats.summary());
    }

    private void burst(int speakerId, int count) {
        for (int i = 0; i < count; i++) {
            // Every frame uses villager slot 0's position and tone 0; with count 100 the index
            // wraps at 50, so each tone-0 frame is sent twice.
            VoicePlayback.enqueue(message(speakerId, villagerPositions[0], frames[0][i % FRAMES_PER_TONE], false));
        }
    }

    /**
     * The Feeder passes an empty array with end set to mark the end of a speaker's stream.
     */
    private static MessageVoicePlayback message(int speakerId, float[] position, byte[] opus, boolean end) {
        MessageVoicePlayback message = new MessageVoicePlayback();
        message.speakerId = speakerId;
        message.x = position[0];
        message.y = position[1];
        message.z = position[2];
        message.opusData = opus;
        message.end = end;
        return message;
    }

    /**
     * Delivers encoded frames at 50 Hz into either the server relay or playback.
     * A late tick resets the schedule to the current time.
     */
    private final class Feeder extends Thread {

        private final int speakers;
        private final boolean viaServer;
        /**
         * Set from the client thread and checked on each loop round, so it is volatile.
         */
        private volatile boolean stop;
        /**
         * Written only by the feeder thread and read for the fps line; volatile gives the reader a
         * recent value.
         */
        volatile int framesSent;
        volatile int lateTicks;

        Feeder(int speakers, boolean viaServer) {
            super("btb-voice-stress-feeder");
            this.speakers = speakers;
            this.viaServer = viaServer;
            setDaemon(true);
        }

        void stopFeeding() {
            stop = true;
        }

        @Override
        public void run() {
            // next is an absolute deadline that grows by 20 ms each round, so short delays are
            // made up instead of adding up; if round two's sends take 5 ms, the thread still wakes
            // at 40 ms.
            long next = System.nanoTime();
            int index = 0;
            while (!stop) {
                for (int s = 0; s < speakers; s++) {
                    // Speaker s plays tone s % 4, and all speakers step through the same frame
                    // index, looping every 50 rounds; with 20 speakers, speakers 0, 4, 8, 12 and
                    // 16 share the 220 Hz tone.
                    byte[] frame = frames[s % TONES][index % FRAMES_PER_TONE];
                    send(s, frame, false);
                    framesSent++;
                }
                index++;
                next += FRAME_INTERVAL_NANOS;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    LockSupport.parkNanos(sleep);
                } else {
                    // The schedule is missed, the next frame comes as soon as possible.
                    lateTicks++;
                    // Resetting to now drops the backlog rather than sending rounds back to back
                    // to catch up.
                    next = System.nanoTime();
                }
            }
            // After a stop, one end marker with an empty frame goes to each speaker, which
            // reportAfterStop later checks against the live stream count.
            for (int s = 0; s < speakers; s++) {
                send(s, new byte[0], true);
            }
        }

        private void send(int speaker, byte[] frame, boolean end) {
            if (viaServer) {
                // Speaker indices beyond the current fakes list are skipped, so the feeder keeps
                // running while server-side creation or removal is still pending.
                if (speaker < fakes.size()) {
                    VoiceServer.handleFrame(fakes.get(speaker), frame, end);
                }
            } else {
                // Speakers wrap onto the 12 villager slots, so speaker 13 would reuse slot 1.
                int slot = speaker % ENTITY_SPEAKERS;
                VoicePlayback.enqueue(message(villagerIds[slot], villagerPositions[slot],
                        frame, end));
            }
        }
    }

    /**
     * Encodes four sine tones (220, 440, 660 and 880 Hz), one second each,
     * at the configured bitrate.
     */
    private void encodeTones() {
        try {
            // A 48 kHz mono encoder in VoIP mode at the configured bitrate, the same sample rate
            // the frame length assumes.
            OpusEncoder opus = new OpusEncoder(48000, 1,
                    OpusApplication.OPUS_APPLICATION_VOIP);
            opus.setBitrate(ModConfig.voiceBitrate);
            opus.setComplexity(10);
            opus.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            opus.setUseVBR(true);

            long start = System.nanoTime();
            long bytes = 0;
            short[] pcm = new short[FRAME_SAMPLES];
            byte[] out = new byte[512];
            for (int tone = 0; tone < TONES; tone++) {
                // Tones 0 to 3 give 220, 440, 660 and 880 Hz.
                double frequency = 220.0 * (tone + 1);
                for (int f = 0; f < FRAMES_PER_TONE; f++) {
                    for (int n = 0; n < FRAME_SAMPLES; n++) {
                        // t counts seconds from the start of the tone, so the sine continues
                        // across frame borders; frame 1, sample 0 is at 960 / 48000 = 0.02 s. An
                        // amplitude of 8000 stays well inside the short range.
                        double t = (f * FRAME_SAMPLES + n) / 48000.0;
                        pcm[n] = (short) (Math.sin(2 * Math.PI * frequency * t) * 8000);
                    }
                    // Only the encoded length is kept, copied out so the 512-byte buffer can be
                    // reused for the next frame.
                    int length = opus.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.length);
                    frames[tone][f] = Arrays.copyOf(out, length);
                    bytes += length;
                }
            }
            // The average is the total bytes divided by the 200 frames, in whole bytes.
            encodeSummary = TONES * FRAMES_PER_TONE + " frames, "
                    + bytes / (TONES * FRAMES_PER_TONE) + " bytes each on average, in "
                    + ms(System.nanoTime() - start) + " ms";
        } catch (Exception exception) {
            // frames may be partly filled here; step 3 checks only the first.
            encodeSummary = "FAILED: " + exception;
        }
    }

    private WorldServer world() {
        // World index 0 from the running server, which the hall, the villagers and the fakes all
        // use.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private void buildHall() {
        World w = world();
        // A 29 by 29 square from px - 14 to px + 14, with walls only on its border, six blocks
        // tall from gy + 1 to gy + 6, and a roof layer at gy + 7 over every column.
        for (int x = px - 14; x <= px + 14; x++) {
            for (int z = pz - 14; z <= pz + 14; z++) {
                boolean wall = x == px - 14 || x == px + 14 || z == pz - 14 || z == pz + 14;
                for (int y = gy + 1; y <= gy + 6; y++) {
                    if (wall) {
                        w.func_147465_d(x, y, z, Blocks.field_150348_b, 0, 2);
                    }
                }
                // Java's remainder is zero for negative multiples too, so offsets -10, -5, 0, 5
                // and 10 on each axis give a 5 by 5 grid of 25 lamp blocks in the roof.
                boolean lamp = (x - px) % 5 == 0 && (z - pz) % 5 == 0;
                w.func_147465_d(x, gy + 7, z, lamp ? Blocks.field_150426_aN : Blocks.field_150348_b, 0, 2);
            }
        }
        // Doorway in the wall at pz - 14.
        w.func_147465_d(px, gy + 1, pz - 14, Blocks.field_150350_a, 0, 2);
        w.func_147465_d(px, gy + 2, pz - 14, Blocks.field_150350_a, 0, 2);

        // The villagers stand on a spiral around the center of the hall.
        for (int i = 0; i < ENTITY_SPEAKERS; i++) {
            // Each villager sits 30 degrees further round and 0.8 blocks farther out, starting at
            // 3.0 blocks.
            double angle = i * (2 * Math.PI / ENTITY_SPEAKERS);
            double distance = 3.0 + i * 0.8;
            double x = px + 0.5 + Math.cos(angle) * distance;
            double z = pz + 0.5 + Math.sin(angle) * distance;
            EntityVillager villager = new EntityVillager(w);
            // Yaw is the spiral angle in degrees plus 90.
            villager.func_70012_b(x, gy + 1, z, (float) Math.toDegrees(angle) + 90f, 0f);
            w.func_72838_d(villager);
            // The entity id is stored as the speaker id that playback messages use for this
            // villager.
            villagerIds[i] = villager.func_145782_y();
            villagerPositions[i][0] = (float) x;
            // The stored height is gy + 1 plus the value from func_70047_e.
            villagerPositions[i][1] = gy + 1 + villager.func_70047_e();
            villagerPositions[i][2] = (float) z;
        }
        // Read by the client only at the next flush.
        serverLines.add("hall built, " + ENTITY_SPEAKERS + " villagers spawned");
    }

    private void createFakes(int count) {
        WorldServer w = world();
        // Starting from the current size lets a second call append new indices; after phase A, a
        // call with count 8 creates indices 12 to 19.
        int from = fakes.size();
        for (int i = from; i < from + count; i++) {
            // The UUID's low half is i + 1 and the name carries i, so each index gets its own
            // identity.
            FakePlayer fake = new FakePlayer(w, new GameProfile(new UUID(0x5a5a5a5aL, i + 1), "voice_" + i));
            double angle = i * 0.7;
            // Distances cycle through 4, 7, 10, 13, 16 and 19 blocks while the angle grows by 0.7
            // rad per index.
            double distance = 4.0 + (i % 6) * 3.0;
            fake.func_70107_b(px + 0.5 + Math.cos(angle) * distance, gy + 1, pz + 0.5 + Math.sin(angle) * distance);
            fake.field_71093_bK = w.field_73011_w.field_76574_g;
            // Registered with VoiceServer so handleFrame takes frames from it; removeFakes undoes
            // this by UUID.
            VoiceServer.trackPlayer(fake);
            fakes.add(fake);
        }
        serverLines.add("fake speakers: " + fakes.size() + "; " + VoiceServer.statsForTest());
    }

    private void removeFakes() {
        for (FakePlayer fake : fakes) {
            VoiceServer.cleanupPlayer(fake.func_110124_au());
        }
        fakes.clear();
        serverLines.add("fake speakers removed; " + VoiceServer.statsForTest());
    }

    private void serverStats() {
        serverLines.add("  server: " + tickTimes() + "; " + heap());
    }

    /**
     * Walks the server's ring of recent tick times backwards from the slot before at; floorMod
     * wraps negative indices, so with 100 entries and at = 3 it reads 2, 1, 0, 99 down to 3, each
     * once. ms treats the values as nanoseconds.
     */
    private static String tickTimes() {
        long[] times = MinecraftServer.func_71276_C().field_71311_j;
        int at = MinecraftServer.func_71276_C().func_71259_af();
        long sum = 0;
        long max = 0;
        for (int i = 1; i <= times.length; i++) {
            long t = times[Math.floorMod(at - i, times.length)];
            sum += t;
            max = Math.max(max, t);
        }
        return "server tick avg " + ms(sum / times.length) + " ms, max " + ms(max)
                + " ms (last " + times.length + ")";
    }

    /** Parses the fps count from the debug string. */
    private void sampleFps() {
        String debug = mc.field_71426_K;
        // Takes the text before the first " fps"; at must be above 0, so a string starting with "
        // fps" gives no sample. For example, "60 fps, 3 chunk updates" yields 60.
        int at = debug == null ? -1 : debug.indexOf(" fps");
        if (at > 0) {
            try {
                fpsSamples.add(Integer.valueOf(debug.substring(0, at).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private String fps() {
        // With no samples a placeholder is returned instead of dividing by zero.
        if (fpsSamples.isEmpty()) {
            return "fps ?";
        }
        int min = Integer.MAX_VALUE;
        long sum = 0;
        for (Integer sample : fpsSamples) {
            min = Math.min(min, sample);
            sum += sample;
        }
        // Integer average; the feeder counters come from the feeder that is still running, since
        // reportPhase is called before stopFeeder.
        return "fps avg " + sum / fpsSamples.size() + " min " + min
                + " (feeder late ticks " + (feeder == null ? 0 : feeder.lateTicks)
                + ", frames sent " + (feeder == null ? 0 : feeder.framesSent) + ")";
    }

    private static String heap() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, in whole megabytes by integer division.
        return "heap " + (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + " MB";
    }

    private static String ms(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator; 1_500_000 ns prints as 1.5.
        return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0);
    }

    private void onServer(Runnable task) {
        // Queues the task for the server thread; its results come back only through serverLines or
        // the shared arrays.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void flush() {
        // Runs on the client thread; the report list itself is touched only from the client tick
        // path.
        report.addAll(serverLines);
        serverLines.clear();
    }

    private void view(double x, double y, double z, float yaw, float pitch) {
        // Teleports with a command and turns on holdLook, so onClientTick reapplies the angles
        // every tick until the run ends.
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        lookYaw = yaw;
        lookPitch = pitch;
        holdLook = true;
    }

    private void shot(String name) {
        // Written into the game directory under the given name.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first so the tick handler ignores later ticks even if quitting takes time.
        step = -1;
        stopFeeder();
        flush();
        // Puts back the mute and deafen state saved in step 2 and persists it.
        ModConfig.voiceMuted = wasMuted;
        ModConfig.voiceDeafened = wasDeafened;
        VoiceClientController.persistMuteState();
        try {
            // Written as UTF-8 to btb_voice_stress_report.txt in the game directory, one report
            // entry per line.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_voice_stress_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Deleting the marker means the next launch does not register the test again.
        marker.delete();
        // Quit the game.
        mc.func_71400_g();
    }
}
