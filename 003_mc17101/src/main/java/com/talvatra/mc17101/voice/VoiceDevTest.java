/*
 * Runs a scripted self-test of the voice chat, one step per client tick, armed by a marker file in
 * the game folder. registerIfRequested reads the marker, picks the integrated or server run and
 * registers an instance on the FML bus. onClientTick then counts down wait and calls
 * advanceIntegrated or advanceServer, whose switch on step runs helpers and uses next() to move
 * on. Each check() adds a PASS or FAIL line that finish() merges into the report, after it
 * restores the ModConfig values captured at construction; it then writes the file, removes the
 * marker and quits. A watchdog and a catch-all also lead to finish().
 */
package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusApplication;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusDecoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusEncoder;
import com.talvatra.mc17101.shadow.io.github.jaredmdobson.concentus.OpusSignal;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.init.Blocks;
import net.minecraft.network.play.client.C16PacketClientStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Automated dev tests for the voice chat, started by placing a btb_voice_devtest.txt
 * marker in the game folder. If the marker contains "server" the server run is used,
 * with "off" as well for the case of voice turned off on the server; otherwise the
 * integrated run is used. Each check is logged as PASS/FAIL into btb_voice_report.txt
 * in the game folder; the game quits by itself when done.
 *
 * The integrated run creates a test world and checks occlusion and reverb in a built
 * scene, the voice activation pre-roll, the hearing radius and the pause menu's Voice
 * button. The server run connects to a local server and checks the hearing radius,
 * microphone arming and the voice seconds counted in the stats for a direct-path burst.
 */
@SideOnly(Side.CLIENT)
public final class VoiceDevTest {

    /** Game-folder marker that arms the run; contains "server" for the server run. */
    private static final String MARKER = "btb_voice_devtest.txt";

    /**
     * Written into the game folder by finish(); a FileOutputStream without append replaces the
     * previous report.
     */
    private static final String REPORT = "btb_voice_report.txt";
    /**
     * Passed twice, together with WorldSettings built from seed 3131, in step 0 of the integrated
     * run.
     */
    private static final String WORLD = "btbvoicetest";
    /**
     * At the 48000 Hz rate used by the encoder and decoder here, 960 samples are 20 ms, the same
     * spacing sendThreeSeconds paces its frames at.
     */
    private static final int FRAME_SAMPLES = 960;
    /**
     * Only the ID matters: step 5 builds a blank button at 0,0 with this ID and posts it as a
     * click in the pause menu.
     */
    private static final int PAUSE_VOICE_BUTTON_ID = 9713;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean serverMode;
    private final boolean serverOff;

    /**
     * Header and diagnostic lines written on the tick thread; finish() appends lines to it and
     * puts the RESULT line first.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Check results and measurements; copy-on-write because sendThreeSeconds adds to it from its
     * own thread.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    /**
     * Encoded frames handed to VoiceCapture.testOutput during the pre-roll test; preRollChecks
     * treats an empty array as the end marker.
     */
    private final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();

    /**
     * Case index in the active advance method; next() increments it, and once finish() sets -1
     * onClientTick ignores every tick.
     */
    private int step;           // -1 finished
    /**
     * Ticks to skip before the next advance call, counted down in onClientTick.
     */
    private int wait;
    /**
     * Ticks seen with the main menu open; step 0 acts once this reaches 40.
     */
    private int menuTicks;
    /**
     * Connection attempts in the server run; step 1 gives up at 30.
     */
    private int joinTries;
    /**
     * Ticks counted while not finished, for the 6000-tick watchdog.
     */
    private int totalTicks;

    private int passed;
    private int failed;

    /**
     * Block coordinates read in step 1 of the integrated run; every scene position and measuring
     * point is an offset from px, gy and pz.
     */
    private int px;
    private int gy;
    private int pz;

    /**
     * Captured when registerIfRequested constructs the driver, before any step changes a setting;
     * finish() writes all of them back.
     */
    private final boolean wasEnabled = ModConfig.voiceChatClientEnabled;
    private final int wasMode = ModConfig.voiceMode;
    private final boolean wasSuppression = ModConfig.voiceNoiseSuppression;
    private final int wasThreshold = ModConfig.voiceActivationThreshold;
    private final boolean wasMuted = ModConfig.voiceMuted;
    private final boolean wasDeafened = ModConfig.voiceDeafened;
    private final boolean wasReverb = ModConfig.voiceReverbEnabled;
    private final int wasRadius = ModConfig.voiceChatRadius;

    /**
     * Opened in step 4; step 6 compares the voice settings screen's parent against this exact
     * object.
     */
    private GuiIngameMenu pauseMenu;
    /**
     * Set in step 3 of the server run; -1 until then, or when the stat is missing, which makes the
     * step 5 checks fail.
     */
    private int statsBefore = -1;
    /**
     * Wall-clock time of the first stats request, so that step 4 can send the second one 16 s
     * later.
     */
    private long firstStatsRequestAt;
    /**
     * Runs sendThreeSeconds; set as a daemon so it cannot keep the process alive.
     */
    private Thread sender;

    private VoiceDevTest(File marker, boolean serverMode, boolean serverOff) {
        this.marker = marker;
        this.serverMode = serverMode;
        this.serverOff = serverOff;
    }

    /** Installs the capture override and the test driver when the marker is present. */
    public static void registerIfRequested() {
        // Looked up in the same folder that finish() writes the report to.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        // Stays empty if the read fails, so an unreadable marker still arms the integrated run:
        // neither "server" nor "off" can match.
        String word = "";
        try {
            String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
            // Lower-cased so that "SERVER" also matches; the whole text is searched, so any word
            // containing it counts.
            word = text.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
        }
        boolean server = word.contains("server");
        // "off" only counts together with "server"; the integrated run ignores it.
        boolean off = server && word.contains("off");
        // Start the capture with an empty test input; the integrated run swaps in its
        // own recording later.
        VoiceCapture.testInput = Collections.<short[]>emptyList().iterator();
        // onClientTick receives ticks from this bus; finish() does not unregister the instance,
        // the step -1 guard makes later ticks return at once.
        FMLCommonHandler.instance().bus().register(new VoiceDevTest(marker, server, off));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick advances the test at most once.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        totalTicks++;
        // At 20 ticks per second, 6000 ticks are five minutes; ticks spent in wait count too, so
        // this bounds the whole run, not a single step.
        if (totalTicks > 6000) { // 5 minutes guard for any stuck step
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        // The delay from next() is used up here first, so next(40) holds the following step back
        // by 40 ticks, 2 s.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            if (serverMode) {
                advanceServer();
            } else {
                advanceIntegrated();
            }
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    // ---------------------------------------------------------------------
    //  Client mode
    // ---------------------------------------------------------------------

    private void advanceIntegrated() {
        switch (step) {
            case 0:
                // After 40 ticks on the main menu, starts the creative world with seed 3131;
                // next(0) lets step 1 poll from the next tick.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(WORLD, WORLD,
                            new WorldSettings(3131L, WorldSettings.GameType.CREATIVE,
                                    false, false, WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                break;
            case 1:
                // Repeats every tick until a world and player exist and no screen is open.
                if (!inWorld()) {
                    return;
                }
                // Fixed time of day, clear weather and no mob spawning keep the scene still while
                // the measurements run.
                for (String cmd : new String[]{
                        "/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false"}) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Stored once as integers; the scene and all measuring points stay at these
                // coordinates even if the player moves.
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                next(40);
                break;
            case 2:
                // Blocks are placed on the server thread through ServerThreadUtil; step 3 measures
                // 60 ticks (3 s) later.
                ServerThreadUtil.addScheduledTask(this::buildScene);
                next(60);
                break;
            case 3:
                // Occlusion and reverb are measured at once; the pre-roll input queued next lasts
                // 95 frames × 20 ms = 1.9 s, within the 60 ticks before step 4 checks it.
                acousticChecks();
                preRollStart();
                next(60);
                break;
            case 4:
                preRollChecks();
                radiusChecks();
                // The button row of the pause menu, clicked through the same event
                // the vanilla mouse click produces.
                pauseMenu = new GuiIngameMenu();
                // next(5) leaves the menu showing for 5 ticks before step 5 posts the click.
                mc.func_147108_a(pauseMenu);
                next(5);
                break;
            case 5:
                // The button is new and the list is empty, so only PAUSE_VOICE_BUTTON_ID tells a
                // handler which button was clicked.
                MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.ActionPerformedEvent.Pre(pauseMenu,
                        new GuiButton(PAUSE_VOICE_BUTTON_ID, 0, 0, ""), new ArrayList<GuiButton>()));
                next(5);
                break;
            case 6:
                // Passes only if the open screen is a GuiVoiceSettings whose parentForTest() is
                // the same pauseMenu object; on failure the detail names both screens.
                boolean opened = mc.field_71462_r instanceof GuiVoiceSettings;
                check("the pause menu's Voice button leads back to the pause menu",
                        opened && ((GuiVoiceSettings) mc.field_71462_r).parentForTest() == pauseMenu,
                        "screen " + mc.field_71462_r
                                + (opened ? ", back to " + ((GuiVoiceSettings) mc.field_71462_r).parentForTest() : ""));
                // Closes the screen; five ticks later the default case calls finish().
                mc.func_147108_a(null);
                next(5);
                break;
            default:
                finish();
        }
    }

    /** Builds the test scene around the player on the server thread. */
    private void buildScene() {
        // Taken from the server, on whose thread this runs.
        World world = MinecraftServer.func_71276_C().func_71218_a(0);
        // One block per lane east of the player, each between the lane's two measuring points.
        Block[] fill = {null, Blocks.field_150348_b, Blocks.field_150359_w,
                Blocks.field_150410_aZ, Blocks.field_150432_aD, Blocks.field_150362_t, Blocks.field_150325_L};
        // Placed along with each block; lane 5 is the only one with a nonzero value.
        int[] meta = {0, 0, 0, 0, 0, 4, 0};
        for (int i = 0; i < fill.length; i++) {
            if (fill[i] != null) {
                // Each block sits at x = px + 12, between the measuring points px + 8.5 and px +
                // 16.5, at gy + 1 so it crosses the line drawn at gy + 1.5.
                world.func_147465_d(px + 12, gy + 1, laneZ(i), fill[i], meta[i], 3);
            }
        }
        // Two sealed rooms, glass and stone, for the reverb check.
        shell(world, px - 20, pz + 12, Blocks.field_150359_w);
        shell(world, px - 40, pz + 12, Blocks.field_150348_b);
    }

    private int laneZ(int lane) {
        // Lanes are 3 blocks apart from pz + 6: lane 0 at pz + 6, lane 6 at pz + 24.
        return pz + 6 + lane * 3;
    }

    private void shell(World world, int cx, int cz, Block wall) {
        // Covers 9 × 9 columns over 6 layers, gy to gy + 5; e.g. cx = px - 20 spans x from px - 24
        // to px - 16.
        for (int x = cx - 4; x <= cx + 4; x++) {
            for (int z = cz - 4; z <= cz + 4; z++) {
                for (int y = gy; y <= gy + 5; y++) {
                    // The four outer rings and the top layer get the wall block; every other cell,
                    // including the inner cells of the bottom layer, gets Blocks.field_150350_a.
                    boolean edge = x == cx - 4 || x == cx + 4 || z == cz - 4 || z == cz + 4 || y == gy + 5;
                    world.func_147465_d(x, y, z, edge ? wall : Blocks.field_150350_a, 0, 2);
                }
            }
        }
    }

    private void acousticChecks() {
        String[] names = {"nothing", "stone", "glass", "glass pane", "ice", "leaves", "wool"};
        float[] gain = new float[names.length];
        float[] cutoff = new float[names.length];
        for (int i = 0; i < names.length; i++) {
            // The + 0.5 puts the measuring line through the centre of the lane's block row.
            double z = laneZ(i) + 0.5;
            VoiceOcclusion.Result r = VoiceOcclusion.measure(
                    mc.field_71441_e, px + 8.5, gy + 1.5, z, px + 16.5, gy + 1.5, z);
            gain[i] = r.gain;
            cutoff[i] = r.cutoffHz;
            lines.add(String.format(Locale.ROOT, "  %s between: gain %.2f, cutoff %.0f Hz",
                    names[i], gain[i], cutoff[i]));
        }
        // Each of these blocks must muffle the voice.
        List<String> through = new ArrayList<String>();
        // Only lanes 2 to 5; a lane counts as muffling only if it lowers gain below 0.99 and also
        // cutoff below 19000 Hz, otherwise it is listed.
        for (int i = 2; i <= 5; i++) {
            if (gain[i] >= 0.99f || cutoff[i] >= 19000f) {
                through.add(names[i]);
            }
        }
        check("glass, a glass pane, ice and leaves between two people muffle a voice",
                through.isEmpty(), "not: " + through);
        // Lane 0 must keep full gain, stone must lower it, and wool (lane 6) must lower it further
        // than stone.
        check("nothing leaves it clear; stone and wool muffle as before, wool the most",
                gain[0] >= 0.999f && gain[1] < 0.99f && gain[6] < gain[1],
                String.format(Locale.ROOT, "clear %.2f, stone %.2f, wool %.2f",
                        gain[0], gain[1], gain[6]));

        // Reverb is measured with the setting forced on, then the user's value is restored at
        // once.
        ModConfig.voiceReverbEnabled = true;
        // Measured at the room centres, 1.6 above gy, so inside the shell walls.
        VoiceReverb.RoomProfile glassRoom = VoiceReverb.measure(mc.field_71441_e, px - 19.5, gy + 1.6, pz + 12.5);
        VoiceReverb.RoomProfile stoneRoom = VoiceReverb.measure(mc.field_71441_e, px - 39.5, gy + 1.6, pz + 12.5);
        VoiceReverb.RoomProfile open = VoiceReverb.measure(mc.field_71441_e, px - 59.5, gy + 1.6, pz + 12.5);
        ModConfig.voiceReverbEnabled = wasReverb;
        lines.add(String.format(Locale.ROOT, "  echo (wet): glass room %.3f, stone room %.3f, open ground %.3f",
                glassRoom.wet, stoneRoom.wet, open.wet));
        // Stone must exceed 0.10 wet, glass at least half of stone, open ground below 0.01; e.g.
        // stone 0.30 needs glass above 0.15.
        check("a glass room echoes about like a stone room, open ground does not",
                stoneRoom.wet > 0.10f && glassRoom.wet > 0.5f * stoneRoom.wet && open.wet < 0.01f,
                String.format(Locale.ROOT, "glass %.3f, stone %.3f, open %.3f",
                        glassRoom.wet, stoneRoom.wet, open.wet));
    }

    /** A quiet roll, a 40-frame word and a bit of quiet after it, through the real
     *  mic path with the activation gate on. */
    private void preRollStart() {
        // 30 silent frames (600 ms), 40 tone frames (800 ms) and 25 silent frames (500 ms): 95
        // frames of 20 ms.
        List<short[]> input = new ArrayList<short[]>();
        for (int i = 0; i < 30; i++) {
            input.add(new short[FRAME_SAMPLES]);
        }
        double phase = 0;
        for (int i = 0; i < 40; i++) {
            short[] frame = new short[FRAME_SAMPLES];
            for (int n = 0; n < FRAME_SAMPLES; n++) {
                // A sine of amplitude 2828 has an RMS of about 2000 (2828 / √2), above both the
                // 800 and 1000 levels preRollChecks tests.
                frame[n] = (short) (Math.sin(phase) * 2828.0);
                phase += 0.039269908169872414; // 2 pi * 300 Hz / 48000
            }
            input.add(frame);
        }
        for (int i = 0; i < 25; i++) {
            input.add(new short[FRAME_SAMPLES]);
        }
        // Emptied first so preRollChecks sees only frames made from this input.
        sent.clear();
        VoiceCapture.testOutput = sent::add;
        VoiceCapture.testInput = input.iterator();
        // All of these are put back by finish(); voiceMode already at the start of preRollChecks.
        ModConfig.voiceChatClientEnabled = true;
        ModConfig.voiceMuted = false;
        ModConfig.voiceDeafened = false;
        ModConfig.voiceNoiseSuppression = true;
        ModConfig.voiceActivationThreshold = 330;
        ModConfig.voiceMode = 2;
    }

    private void preRollChecks() {
        // Only voiceMode is restored here; the other settings wait for finish().
        ModConfig.voiceMode = wasMode;
        // Decode what was sent and read the levels.
        List<Integer> levels = new ArrayList<Integer>();
        boolean end = false;
        try {
            // One decoder handles every frame in order, since Opus decoding carries state from
            // frame to frame.
            OpusDecoder decoder = new OpusDecoder(48000, 1);
            short[] pcm = new short[FRAME_SAMPLES];
            for (byte[] frame : sent) {
                // end stays false if no empty frame was captured, which fails the check.
                if (frame.length == 0) {
                    end = true;
                    break;
                }
                int n = decoder.decode(frame, 0, frame.length, pcm, 0, FRAME_SAMPLES, false);
                long e = 0;
                for (int i = 0; i < n; i++) {
                    e += (long) pcm[i] * pcm[i];
                }
                // Level is the RMS of the decoded samples; Math.max(1, n) keeps a frame that
                // decodes to no samples from dividing by zero.
                levels.add((int) Math.sqrt(e / (double) Math.max(1, n)));
            }
        } catch (Exception ex) {
            lines.add("  decode failed: " + ex);
        }
        int firstWord = -1;
        for (int i = 0; i < levels.size(); i++) {
            // The first frame above 800 counts as the start of the word.
            if (levels.get(i) > 800) {
                firstWord = i;
                break;
            }
        }
        lines.add("  voice activation sent " + levels.size() + " frames before the end marker ("
                + end + "); first levels " + levels.subList(0, Math.min(6, levels.size())));
        // Quiet frames must come before the word, and the word's first loud frame must be at full level.
        check("voice activation also sends the 40 ms before the gate opened: the word starts at full level",
                end && firstWord > 0 && levels.get(firstWord) > 1000,
                "first frame with the word is number " + firstWord + " of " + levels.size());
    }

    private void radiusChecks() {
        // The playback's hearing radius must match the configured voice radius.
        check("playback fades out at the server's radius",
                VoicePlayback.hearingRadiusForTest() == ModConfig.voiceChatRadius,
                "hearing radius " + VoicePlayback.hearingRadiusForTest() + ", server setting " + ModConfig.voiceChatRadius);
    }

    // ---------------------------------------------------------------------
    //  Server mode
    // ---------------------------------------------------------------------

    private void advanceServer() {
        switch (step) {
            case 0:
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    // The client radius is set to 20 before each join, so step 2 can tell it apart
                    // from the value the server sends.
                    ModConfig.voiceChatRadius = 20;
                    joinTries++;
                    FMLClientHandler.instance().setupServerList();
                    // Connects to a server on this machine at port 25565; step 1 polls for the
                    // outcome.
                    FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                            new ServerData("dev server", "127.0.0.1:25565"));
                    next(0);
                }
                break;
            case 1:
                if (inWorld()) {
                    report.add("--- connected on try " + joinTries);
                    next(60);
                } else if (mc.field_71462_r instanceof GuiDisconnected) {
                    // After a disconnect, retries up to 30 times: back to step 0 with a 40-tick
                    // gap, and menuTicks at 100 meets step 0's 40-tick delay at once.
                    if (joinTries >= 30) {
                        report.add("could not connect after " + joinTries + " tries");
                        finish();
                    } else {
                        mc.func_147108_a(new GuiMainMenu());
                        step = 0;
                        wait = 40; // reconnect gap
                        menuTicks = 100; // next join immediately
                    }
                }
                break;
            case 2:
                // Expects 48, not the 20 set in step 0.
                check("the server's voice radius reaches the client (its own is 20)",
                        VoicePlayback.hearingRadiusForTest() == 48f,
                        "hearing radius " + VoicePlayback.hearingRadiusForTest());
                requestStats();
                firstStatsRequestAt = System.currentTimeMillis();
                // These settings are restored by finish(); voiceMode already in step 3.
                ModConfig.voiceChatClientEnabled = true;
                ModConfig.voiceMuted = false;
                ModConfig.voiceDeafened = false;
                ModConfig.voiceMode = 2;
                next(40);
                break;
            case 3:
                // With voice off on the server the microphone must stay closed;
                // a send is attempted regardless.
                boolean armed = VoiceCapture.isArmed();
                ModConfig.voiceMode = wasMode;
                // Passes when armed is the opposite of serverOff: armed with voice on, closed with
                // voice off.
                check(serverOff
                        ? "with voice off on the server the microphone stays closed"
                        : "with voice on the server, voice activation arms the microphone",
                        serverOff != armed, "armed " + armed);
                // Baseline read from the player's stats after step 2's request; -1 if the stat is
                // missing.
                statsBefore = voiceSeconds();
                lines.add("  voice seconds before: " + statsBefore);
                // The burst runs on its own thread so its 3 s of pacing does not block ticks;
                // next(100) waits 5 s, longer than the burst.
                sender = new Thread(this::sendThreeSeconds, "btb-voice-devtest-sender");
                sender.setDaemon(true);
                sender.start();
                next(100);
                break;
            case 4:
                // Ask for the stats again only 16 s after the first request.
                long wait15 = 16000 - (System.currentTimeMillis() - firstStatsRequestAt);
                if (wait15 > 0) {
                    return;
                }
                // Gives the answer 40 ticks (2 s) before step 5 reads it.
                requestStats();
                next(40);
                break;
            case 5:
                int after = voiceSeconds();
                if (serverOff) {
                    // With voice off on the server the count must not change at all.
                    check("with voice off on the server, frames sent anyway are dropped uncounted",
                            statsBefore >= 0 && after == statsBefore,
                            "voice seconds " + statsBefore + " -> " + after);
                } else {
                    // 150 frames × 20 ms = 3 s; the difference must be from 2 to 4 seconds.
                    check("three seconds sent through the direct path count as three seconds of voice on the server",
                            statsBefore >= 0 && after - statsBefore >= 2 && after - statsBefore <= 4,
                            "voice seconds " + statsBefore + " -> " + after);
                }
                // next(1) lets the default case call finish() on the following tick.
                next(1);
                break;
            default:
                finish();
        }
    }

    private void requestStats() {
        mc.func_147114_u().func_147297_a(new C16PacketClientStatus(C16PacketClientStatus.EnumState.REQUEST_STATS));
    }

    private int voiceSeconds() {
        // -1 when the stat object is null; the step 5 checks treat a -1 baseline as a failure.
        if (PlayerActionStats.voiceChatSeconds == null) {
            return -1;
        }
        return mc.field_71439_g.func_146107_m().func_77444_a(PlayerActionStats.voiceChatSeconds);
    }

    /** 3 seconds of encoded sine over the direct path, paced in real time at 20 ms per frame. */
    private void sendThreeSeconds() {
        try {
            // 48000 Hz mono with VOIP and voice signal settings, at the bitrate from ModConfig.
            OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(ModConfig.voiceBitrate);
            encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            short[] pcm = new short[FRAME_SAMPLES];
            // Each encoded frame is capped at 512 bytes; encode returns the length used, and only
            // that many bytes are copied and sent.
            byte[] encoded = new byte[512];
            double phase = 0;
            long next = System.nanoTime();
            // 150 frames of a 220 Hz tone at amplitude 3000, 3 s in all.
            for (int frame = 0; frame < 150; frame++) {
                for (int n = 0; n < FRAME_SAMPLES; n++) {
                    pcm[n] = (short) (Math.sin(phase) * 3000.0);
                    phase += 0.02879793265790644; // 2 pi * 220 Hz / 48000
                }
                int length = encoder.encode(pcm, 0, FRAME_SAMPLES, encoded, 0, encoded.length);
                byte[] opus = new byte[length];
                System.arraycopy(encoded, 0, opus, 0, length);
                NetworkHandler.sendVoiceFrame(opus, false);
                // Deadlines are absolute from the start, so time spent encoding and sending does
                // not add up as drift; a late frame parks for 0 and the next one catches up.
                next += 20000000L; // 20 ms per frame
                LockSupport.parkNanos(Math.max(0, next - System.nanoTime()));
            }
            // An empty frame sent with the flag true closes the burst.
            NetworkHandler.sendVoiceFrame(new byte[0], true);
        } catch (Exception ex) {
            // lines is copy-on-write, so adding from this thread does not clash with the tick
            // thread.
            lines.add("  sender failed: " + ex);
        }
    }

    // ---------------------------------------------------------------------

    private boolean inWorld() {
        // A world and player must exist and no screen may be open, so a menu or loading screen
        // counts as not in the world.
        return mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null;
    }

    /**
     * Bumps passed or failed and writes one line; the detail is written for passes too, so the
     * report keeps the measured values.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        lines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * The step changes at once; the wait applies before the next advance call.
     */
    private void next(int inTicks) {
        step++;
        wait = inTicks;
    }

    private void finish() {
        // Set first so no further tick runs a step, even if writing the report fails.
        step = -1;
        // Restore everything, write the report and quit the game.
        ModConfig.voiceChatClientEnabled = wasEnabled;
        ModConfig.voiceMode = wasMode;
        ModConfig.voiceNoiseSuppression = wasSuppression;
        ModConfig.voiceActivationThreshold = wasThreshold;
        ModConfig.voiceMuted = wasMuted;
        ModConfig.voiceDeafened = wasDeafened;
        ModConfig.voiceReverbEnabled = wasReverb;
        ModConfig.voiceChatRadius = wasRadius;

        // Lines follow the header lines already in report; RESULT then goes in at index 0 so the
        // summary is the first line of the file.
        report.addAll(lines);
        lines.clear();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            // Any failure while writing is swallowed and the game still quits.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Removing the marker keeps the next start from running the tests again; if deletion fails
        // now, it is requested for when the JVM exits.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The last call, made after the report has been written and closed.
        mc.func_71400_g();
    }
}
