/*
 * A client-side test runs as a state machine driven by client ticks and starts only when the
 * marker file exists. Each tick, the active mode's handler either returns early to keep polling,
 * or calls next() to move to the next step after a given number of idle ticks. Work that must
 * happen on the integrated server thread is scheduled through ServerThreadUtil and passes its
 * results back through volatile fields, which later steps poll. Every assertion goes through
 * check(), which counts passes and failures and adds a line to the report. finish() stops the
 * machine, puts a summary line first, writes the report, and removes the marker.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.command.CommandWikiStats;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsTestHooks;
import com.talvatra.mc17101.voice.VoiceServer;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.client.FMLClientHandler;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.play.client.C16PacketClientStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;

/**
 * Development-only end-to-end test, active only when a marker file exists in the
 * run directory.
 *
 * By default it runs against the integrated server: creating a world, counting a
 * line of chat, a command and voice speech, the statistic formats with units,
 * the offline-player export with a 3 MiB playerdata file, the rendering size
 * check, and the command running on a thread that is not the server thread.
 * A marker containing "server" makes it connect to an externally started
 * dedicated server from the main menu instead; that run issues "/wikistats scan"
 * and reports what it printed. All results are written to
 * btb_wikistats_report.txt in the run directory.
 */
@SideOnly(Side.CLIENT)
public final class WikiStatsDevTest {

    /**
     * Name of the file in the game directory whose presence turns the test on; its content selects
     * the mode.
     */
    private static final String MARKER = "btb_wikistats_devtest.txt";
    private static final String REPORT = "btb_wikistats_report.txt";
    /**
     * 4800 client ticks, about four minutes at 20 ticks per second, counted across both modes and
     * including idle ticks spent in wait.
     */
    private static final int WATCHDOG_TICKS = 20 * 240;
    /** Published fingerprint of the marker template without its 2026-10-03 cases. */
    private static final String LIVE_MARKER_TEMPLATE_HASH =
            "b7c394461b3040aa9913c45e932c80c368c726512435f190fb33bb3c63dd963b";

    /** Offline identity used by the rendering test. */
    private static final UUID OFFLINE_PLAYER = UUID.fromString("00000000-0000-4000-8000-00000000b7b7");

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean serverMode;
    /**
     * Collected in order and written only by finish(), which inserts the RESULT line at index 0
     * before writing.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Every chat line the client receives; server mode scans only the entries from chatMark onward
     * for the scan's answer.
     */
    private final List<String> chat = new ArrayList<String>();
    /**
     * Current step of whichever mode is running; -1 means finished, and onClientTick ignores all
     * later ticks.
     */
    private int step;
    /**
     * Idle ticks left before the next step handler runs; next(40) gives 40 idle ticks, so the
     * handler runs on the 41st.
     */
    private int wait;
    private int menuTicks;
    private int totalTicks;
    private int joinTries;
    private int passed;
    private int failed;
    // Written from tasks scheduled onto the integrated server thread, read here.
    private volatile int[] before;
    private volatile int[] after;
    private volatile int levelAfter = -1;
    private volatile String serverThreadName;
    private volatile String serverFailure;
    private volatile WikiStatsTestHooks.OfflineRender render;

    // The /wikistats run happens on a foreign thread so the test verifies capture-thread relocation.
    private volatile boolean rconStarted;
    /**
     * Stays null until the server task in step 8 stores either a timing line or a failure line;
     * step 9 waits for it.
     */
    private volatile String warmCapture;
    private int pollTicks;
    /**
     * Server mode records the player's level before changing it, so step 5 can restore it
     * afterwards.
     */
    private int originalLevel;
    /**
     * Index into chat taken just before "/wikistats scan" is sent, so replies to earlier commands
     * cannot be taken as the answer.
     */
    private int chatMark;

    private WikiStatsDevTest(File marker, boolean serverMode) {
        this.marker = marker;
        this.serverMode = serverMode;
    }

    /**
     * Does nothing unless the marker is a regular file. If its lowercased text contains "server"
     * anywhere, server mode is chosen; a failed read leaves integrated mode. The instance is
     * registered on both buses because tick events arrive on the FML bus and chat events on the
     * Forge bus.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        boolean server = false;
        try {
            String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            server = text.contains("server");
        } catch (Exception ignore) {
        }
        WikiStatsDevTest test = new WikiStatsDevTest(marker, server);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Lines with a null message are skipped, so chat never holds a null entry.
        if (event.message != null) chat.add(event.message.func_150260_c());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the machine, so it moves once per tick, and a finished run
        // (step -1) stays inert.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // totalTicks grows even while waiting, so a step that polls forever still ends in a report
        // rather than a hung client.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable ends the run with its stack trace in the report, so later steps never run
        // on a broken state.
        try {
            if (serverMode) advanceServer(); else advanceIntegrated();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    private void advanceIntegrated() {
        switch (step) {
            case 0:
                // The main menu must have been showing for 40 ticks before the world is created;
                // menuTicks counts only while the menu is up.
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                // A save left by an earlier run is removed first so it is not loaded instead.
                mc.func_71359_d().func_75800_d();
                mc.func_71359_d().func_75802_e("btbwikistats");
                mc.func_71371_a("btbwikistats", "btbwikistats",
                        new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                // next(0) makes step 1 poll from the very next tick until the world is ready.
                next(0);
                break;

            case 1:
                // The world and the player must exist and no screen may be open, which keeps the
                // step waiting through loading screens.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Freeze the world so stats cannot gain anything we did not ask for.
                for (String c : new String[] {"/gamerule doMobSpawning false", "/time set 6000", "/weather clear"})
                    mc.field_71439_g.func_71165_d(c);
                next(40);
                break;

            case 2:
                // Drive the voice path directly: 150 speaking frames, an end marker, then silent frames.
                ServerThreadUtil.addScheduledTask(() -> {
                    // The server thread's name is kept for step 8, which compares it with the
                    // thread the command captured on.
                    serverThreadName = Thread.currentThread().getName();
                    EntityPlayerMP player = serverPlayer();
                    before = counters(player);
                    // A 40-byte speaking frame; the third argument is false for ordinary frames
                    // and true only for the single end marker.
                    byte[] speaking = new byte[40];
                    for (int i = 0; i < 150; i++) VoiceServer.handleFrame(player, speaking, false);
                    VoiceServer.handleFrame(player, new byte[0], true);
                    for (int i = 0; i < 100; i++) VoiceServer.handleFrame(player, new byte[0], false); // silent: counts nothing
                });
                // "/me waves" is a command and must not count as chat. "/xp 20L" followed by "/xp
                // -5L" leaves level 15 with a highest level of 20.
                for (String c : new String[] {"hello wiki", "/me waves", "/xp 20L", "/xp -5L"})
                    mc.field_71439_g.func_71165_d(c);
                next(40);
                break;

            case 3:
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = serverPlayer();
                    levelAfter = player.field_71068_ca; // expected 15 after /xp 20L and /xp -5L
                    after = counters(player);
                });
                // The five idle ticks give the scheduled task time to fill after and levelAfter;
                // if it has not, counterChecks reports that the counters were not read.
                next(5);
                break;

            case 4:
                // Passing true enables the voice check, because only this mode sends voice frames.
                counterChecks(true);
                formatChecks();
                // The offline player's files are written on the server thread, and this task is
                // scheduled before the render task of step 5.
                ServerThreadUtil.addScheduledTask(this::writeOfflinePlayer);
                next(5);
                break;

            case 5:
                //oversized file and a known player list survive one offline export
                ServerThreadUtil.addScheduledTask(() -> {
                    try {
                        render = WikiStatsTestHooks.renderOffline();
                    } catch (Throwable t) {
                        serverFailure = t.toString();
                    }
                });
                next(5);
                break;

            case 6:
                // Polls until the render result or a failure message appears; a failed write in
                // writeOfflinePlayer also sets serverFailure, which ends the wait too.
                if (render == null && serverFailure == null) return;
                renderChecks();
                pureChecks();
                next(1);
                break;

            case 7:
                //The real command parser runs here, on a thread that is not the server thread.
                WikiStatsTestHooks.forgetCaptureThread();
                Thread rcon = new Thread(() -> {
                    // Calls the command's entry point directly with the server as sender.
                    // rconStarted is set only after this call returns, so it means the call has
                    // finished, not merely begun.
                    new CommandWikiStats().func_71515_b(MinecraftServer.func_71276_C(), new String[] {"scan"});
                    rconStarted = true;
                }, "btb-wikistats-devtest-rcon");
                // As a daemon thread it cannot keep the process alive if the command never
                // returns.
                rcon.setDaemon(true);
                rcon.start();
                pollTicks = 0;
                next(20);
                break;

            case 8:
                // Continues once the call has returned and no operation is running, or after 1200
                // polled ticks (about a minute). In the second case the check still runs and fails
                // if the recorded thread differs.
                if (rconStarted && !WikiStatsTestHooks.operationRunning() || ++pollTicks >= 1200) {
                    check("/wikistats from a foreign thread captures on the server thread",
                            serverThreadName != null && serverThreadName.equals(WikiStatsTestHooks.lastCaptureThread()),
                            "captured on " + WikiStatsTestHooks.lastCaptureThread() + ", server thread " + serverThreadName);

                    //warm cost per section of the capture
                    ServerThreadUtil.addScheduledTask(() -> {
                        try {
                            // Five timed captures run back to back. best is the minimum and the
                            // mean is sum/5 in milliseconds; for example, a sum of 10,000,000 ns
                            // gives a mean of 2.00 ms.
                            long best = Long.MAX_VALUE;
                            long sum = 0L;
                            for (int i = 0; i < 5; i++) {
                                long nanos = WikiStatsTestHooks.captureNanos();
                                best = Math.min(best, nanos);
                                sum += nanos;
                            }
                            // The six section timings come from the last of the five runs and fill
                            // the six labelled slots, from players through rest.
                            long[] sections = WikiStatsTestHooks.captureSectionNanos(); //last of the five runs
                            warmCapture = String.format(Locale.ROOT,
                                    "  warm capture: best %.2f ms, mean %.2f ms; last run: players %.2f, files %.2f, labels %.2f,"
                                            + " registries %.2f, board keys %.2f, rest %.2f ms",
                                    best / 1000000.0, sum / 5000000.0, sections[0] / 1000000.0, sections[1] / 1000000.0,
                                    sections[2] / 1000000.0, sections[3] / 1000000.0, sections[4] / 1000000.0, sections[5] / 1000000.0);
                        } catch (Throwable t) {
                            warmCapture = "  warm capture failed: " + t;
                        }
                    });
                    next(5);
                }
                break;

            case 9:
                // Waits for the scheduled timing task to publish its line, whether that is a
                // measurement or a failure.
                if (warmCapture == null) return;
                report.add(warmCapture);
                next(1);
                break;

            default:
                finish();
                return;
        }
    }

    private EntityPlayerMP serverPlayer() {
        // Takes the first entry of the server's player list; in this single-player world that
        // entry is the host.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static int[] counters(EntityPlayerMP player) {
        // Reads the server's own statistics for the player. Index 0 is voice seconds, 1 is chat
        // messages and 2 is the highest XP level, the same layout clientCounters uses.
        StatisticsFile stats = MinecraftServer.func_71276_C().func_71203_ab().func_152602_a(player);
        return new int[] {
                stats.func_77444_a(PlayerActionStats.voiceChatSeconds),
                stats.func_77444_a(PlayerActionStats.chatMessagesSent),
                stats.func_77444_a(PlayerActionStats.highestXpLevel)
        };
    }

    private void counterChecks(boolean integrated) {
        if (before == null || after == null) {
            check("counters were read", false, "before " + before + ", after " + after);
            return;
        }
        // The voice check runs only in integrated mode, since server mode sends no voice frames.
        if (integrated) {
            // 150 speaking frames and an end marker count three seconds; silent frames count nothing.
            check("150 voice frames and the end marker add exactly three seconds; empty frames add none",
                    after[0] - before[0] == 3, "voice seconds " + before[0] + " -> " + after[0]);
        }
        check("a chat line counts once and a command not at all",
                after[1] - before[1] == 1, "chat messages " + before[1] + " -> " + after[1]);
        // The record never falls, so the expectation is the larger of the old record and 20. An
        // old record of 12 expects 20; an old record of 30 expects 30.
        int expectedHigh = Math.max(before[2], 20);
        // A levelAfter of -1 means no level was read; the level itself is only checked when it is
        // known, and then it must be 20 - 5 = 15.
        check("the XP record keeps its high-water mark after /xp -5L",
                after[2] == expectedHigh && (levelAfter < 0 || levelAfter == 15),
                "record " + before[2] + " -> " + after[2] + " (expected " + expectedHigh + "), level now " + levelAfter);
    }

    private void formatChecks() {
        // The sample values are 12345 and 250000 for the two distance stats, 3725 seconds of voice
        // and 1234 chat messages. The check looks only at each formatted suffix, and requires that
        // the chat count contains no space, so it carries no unit.
        String sprint = StatList.func_151177_a("stat.mc17101.sprintOneCm").func_75968_a(12345);
        String crouch = StatList.func_151177_a("stat.mc17101.crouchOneCm").func_75968_a(250000);
        String voice = StatList.func_151177_a("stat.mc17101.voiceChatSeconds").func_75968_a(3725);
        String chatStat = StatList.func_151177_a("stat.mc17101.chatMessagesSent").func_75968_a(1234);
        check("the Statistics screen shows distances and voice time in units",
                sprint.endsWith(" m") && crouch.endsWith(" km") && voice.endsWith(" h")
                        && !chatStat.contains(" "),
                "sprint " + 12345 + " -> '" + sprint + "', crouch " + 250000 + " -> '" + crouch
                        + "', voice " + 3725 + " s -> '" + voice + "', chat " + 1234 + " -> '" + chatStat + "'");
    }

    private void writeOfflinePlayer() {
        try {
            // The files go under the current save's root, so they belong to the world created in
            // step 0.
            File worldRoot = DimensionManager.getCurrentSaveRootDirectory();

            //a vanilla statistics file for the offline player
            File stats = new File(worldRoot, "stats/" + OFFLINE_PLAYER + ".json");
            // Only the stats directory is created here; the playerdata directory is written into
            // as it stands.
            Files.createDirectories(stats.toPath().getParent());
            Files.write(stats.toPath(),
                    "{\"stat.mc17101.chatMessagesSent\":2,\"stat.playOneMinute\":1200}".getBytes(StandardCharsets.UTF_8));

            // 3000 book pages of about 1000 characters each inflate the player file.
            StringBuilder page = new StringBuilder(1000);
            while (page.length() < 1000) page.append("En l\u00e5ng boksida. ");
            NBTTagList filler = new NBTTagList();
            for (int i = 0; i < 3000; i++) filler.func_74742_a(new NBTTagString(page.toString() + i));
            NBTTagCompound forge = new NBTTagCompound();
            forge.func_74782_a("Filler", filler);
            NBTTagCompound whole = new NBTTagCompound();
            // The filler list is stored under ForgeData in an otherwise empty player compound.
            whole.func_74782_a("ForgeData", forge);

            FileOutputStream out = new FileOutputStream(new File(worldRoot, "playerdata/" + OFFLINE_PLAYER + ".dat"));
            try {
                CompressedStreamTools.func_74799_a(whole, out);
            } finally {
                // The stream is closed in finally, so a failed write does not leave the file open;
                // the exception still reaches the catch below.
                out.close();
            }
        } catch (Exception e) {
            serverFailure = "could not write the offline player: " + e;
        }
    }

    private void renderChecks() {
        WikiStatsTestHooks.OfflineRender result = render;
        // The detail shows the server failure message when nothing rendered, otherwise the number
        // of players.
        check("an offline export renders with a 3 MiB player file", result != null,
                result == null ? String.valueOf(serverFailure) : result.players + " players");
        if (result == null) return;

        // The host's name must appear in the wikitext next to the label expected for the offline
        // player.
        String host = mc.field_71439_g.func_70005_c_();
        check("the page lists the online player and the offline one",
                result.wikitext.contains(host) && result.wikitext.contains("Ok\u00e4nd spelare"),
                "contains " + host + ": " + result.wikitext.contains(host));
        // Only the first 12 characters of each fingerprint go into the report.
        check("two loads of one capture give the same fingerprint",
                result.fingerprint.equals(result.repeatFingerprint), result.fingerprint.substring(0, 12) + " / " + result.repeatFingerprint.substring(0, 12));
        // The in-process estimate must equal the structural expansion of the
        // published templates themselves.
        long measured = WikiStatsTestHooks.postExpandBytes(result.wikitext);
        long structural;
        try {
            structural = WikiStatsTestHooks.postExpandReference(result.wikitext);
        } catch (Exception e) {
            // A failed reference is recorded as -1, so the equality check below fails instead of
            // being skipped.
            structural = -1L;
            report.add("  reference failed: " + e);
        }
        check("the post-expand estimate equals an expansion of the templates' own bodies",
                measured > 0L && measured == structural, "estimate " + measured + ", reference " + structural);
        // The page size is given in UTF-8 bytes, and the capture time comes from the render
        // result, in milliseconds.
        report.add(String.format(Locale.ROOT, "  page %d bytes, post-expand %d bytes, %d players; capture took %.2f ms on the server thread",
                result.wikitext.getBytes(StandardCharsets.UTF_8).length, measured, result.players, result.captureNanos / 1000000.0));
    }

    private void pureChecks() {
        // The input holds a double-underscore magic word, a run of tildes and a single underscore,
        // so each rule in the check has something to act on.
        String escaped = WikiStatsTestHooks.escape("__TOC__ a~~~b a_b");
        check("escaping breaks magic words and signatures but keeps single underscores",
                !escaped.contains("__") && !escaped.contains("~") && escaped.contains("a_b"), "'" + escaped + "'");

        String redirect = WikiStatsTestHooks.legacyRedirect();
        // Newlines are replaced with '/' so the redirect fits on one report line.
        check("the legacy redirect starts with #REDIRECT and keeps its markers",
                redirect.startsWith("#REDIRECT [[Serverstatistik]]")
                        && redirect.contains("BTB-WIKISTATS:MANAGED") && redirect.contains("BTB-WIKISTATS:HASH:"),
                redirect.replace('\n', '/'));

        // 5xx, 429 and socket resets must be retried; 403 and 404 must not.
        boolean retried = WikiStatsTestHooks.transientHttpStatus(503) && WikiStatsTestHooks.transientHttpStatus(502)
                && WikiStatsTestHooks.transientHttpStatus(504) && WikiStatsTestHooks.transientHttpStatus(429)
                && WikiStatsTestHooks.transientConnectionReset();
        boolean notRetried = !WikiStatsTestHooks.transientHttpStatus(404) && !WikiStatsTestHooks.transientHttpStatus(403);
        check("5xx, 429 and a reset connection are retried; 403 and 404 are not", retried && notRetried, "");

        // Compares the fingerprint of the template, with the newer cases removed, against the
        // stored constant; on a mismatch the computed fingerprint is reported.
        String before231 = WikiStatsTestHooks.markerTemplateFingerprintBeforeOctober();
        check("the marker template minus the 2026-10-03 cases is byte-identical to the published one",
                LIVE_MARKER_TEMPLATE_HASH.equals(before231), before231);
        // Exactly eight new cases are required; the detail also reports the full template's
        // current fingerprint.
        check("the marker template has the 2026-10-03 cases (\u00a7 and 7 \u24d8)",
                WikiStatsTestHooks.octoberMarkerCases() == 8,
                WikiStatsTestHooks.octoberMarkerCases() + " cases, new hash " + WikiStatsTestHooks.markerTemplateFingerprint());

        headChecks();
    }

    // A skin with a fully opaque hat layer: the wiki face must follow vanilla —
    // hat pixels decide transparency and are alpha blended.
    private void headChecks() {
        // Uses the 64x32 skin layout, with the face at x 8 to 16 and the hat at x 40 to 48, both
        // at y 8 to 16. The whole image is first filled with opaque grey, so the hat area becomes
        // fully opaque blue.
        BufferedImage face = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        fill(face, 0, 0, 64, 32, 0xFF808080);
        fill(face, 8, 8, 16, 16, 0xFFFF0000);    // main-layer face
        fill(face, 40, 8, 48, 16, 0xFF0000FF);   // hat layer
        int allOpaquePassthrough = WikiStatsTestHooks.head(face).getRGB(0, 0);

        // In this image everything outside the face starts fully transparent, and only one hat
        // pixel is set opaque.
        BufferedImage transparentHat = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        fill(transparentHat, 8, 8, 16, 16, 0xFFFF0000);
        transparentHat.setRGB(8, 8, 0x00FF0000);  // transparent hole in the face
        transparentHat.setRGB(41, 8, 0xFF0000FF); // real hat pixel
        BufferedImage head = WikiStatsTestHooks.head(transparentHat);
        int transparentPassthrough = head.getRGB(0, 0); // the hole comes out opaque, as in vanilla
        int hat = head.getRGB(2, 0);

        // Expects pixel (0,0) of the first head to be the red face with the opaque hat gone, pixel
        // (0,0) of the second to be opaque red despite the hole, and pixel (2,0) of the second to
        // be the blue hat pixel.
        check("wiki faces follow vanilla: an all-opaque hat is dropped, the face is opaque, a real hat pixel shows",
                allOpaquePassthrough == 0xFFFF0000 && transparentPassthrough == 0xFFFF0000 && hat == 0xFF0000FF,
                String.format(Locale.ROOT, "dropped %08x, hole %08x, hat %08x",
                        allOpaquePassthrough, transparentPassthrough, hat));
    }

    private static void fill(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
        // Fills the half-open rectangle, so x1 and y1 themselves are never painted; fill(face, 8,
        // 8, 16, 16, c) covers an 8x8 block.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) image.setRGB(x, y, rgb);
    }

    private void advanceServer() {
        switch (step) {
            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu) || ++menuTicks < 40) return;
                joinTries++;
                FMLClientHandler.instance().setupServerList();
                FMLClientHandler.instance().connectToServer(new GuiMainMenu(),
                        new ServerData("dev server", "127.0.0.1:25565"));
                next(0);
                break;

            case 1:
                // The connection counts as made once the world and the player exist and no screen
                // is open; otherwise the step keeps polling, and only the watchdog limits it.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    report.add("--- connected on try " + joinTries);
                    // Asks the server for a statistics update so that step 2 reads a current
                    // client copy.
                    requestStats();
                    next(60);
                } else if (mc.field_71462_r instanceof GuiDisconnected) {
                    if (joinTries >= 30) {
                        report.add("could not connect after " + joinTries + " tries");
                        finish();
                        return;
                    }
                    mc.func_147108_a(new GuiMainMenu());
                    step = 0;
                    wait = 40;
                    menuTicks = 100;
                }
                break;

            case 2:
                // Reads the client's copy, received after the request in step 1, in the same index
                // order as counters().
                before = clientCounters();
                originalLevel = mc.field_71439_g.field_71068_ca;
                // Reset the level, then gain 20 levels and lose 5.
                for (String c : new String[] {"hello wiki", "/me waves", "/xp -1000L", "/xp 20L", "/xp -5L"})
                    mc.field_71439_g.func_71165_d(c);
                // 340 idle ticks, about 17 seconds, pass before the next statistics request.
                next(340);
                break;

            case 3:
                // A second request, followed by 60 ticks for the reply, so step 4 reads values
                // that include this step's chat and XP.
                requestStats();
                next(60);
                break;

            case 4:
                after = clientCounters();
                levelAfter = mc.field_71439_g.field_71068_ca;
                // Passing false skips the voice check; levelAfter here is the client's view of the
                // level.
                counterChecks(false);

                // Only chat after this mark counts as the scan's answer.
                chatMark = chat.size();
                mc.field_71439_g.func_71165_d("/wikistats scan");
                pollTicks = 0;
                next(20);
                break;

            case 5:
                String answer = null;
                // If several lines match, the last one wins, so a failure message that arrives
                // after a scan line replaces it.
                for (int i = chatMark; i < chat.size(); i++) {
                    String line = chat.get(i);
                    if (line.startsWith("Stats scan:") || line.startsWith("Wiki statistics operation failed"))
                        answer = line;
                }
                // Keeps polling for up to 1200 ticks; after that the check runs with a null answer
                // and fails.
                if (answer == null && ++pollTicks < 1200) return;
                check("/wikistats scan renders the dedicated server's export exactly",
                        answer != null && answer.startsWith("Stats scan:") && answer.contains("exactly"), String.valueOf(answer));
                // Restores the level recorded in step 2, first by resetting it and then by adding
                // the original levels back; a level of 0 needs only the reset.
                mc.field_71439_g.func_71165_d("/xp -1000L");
                if (originalLevel > 0) mc.field_71439_g.func_71165_d("/xp " + originalLevel + "L");
                next(20);
                break;

            default:
                finish();
                return;
        }
    }

    private void requestStats() {
        // Asks the server for the player's statistics; later clientCounters reads the copy the
        // server sends back.
        mc.func_147114_u().func_147297_a(new C16PacketClientStatus(C16PacketClientStatus.EnumState.REQUEST_STATS));
    }

    private int[] clientCounters() {
        return new int[] {
                read(PlayerActionStats.voiceChatSeconds),
                read(PlayerActionStats.chatMessagesSent),
                read(PlayerActionStats.highestXpLevel)
        };
    }

    private int read(StatBase stat) {
        // An unregistered stat reads as -1, which makes the related counter checks fail rather
        // than throw.
        return stat == null ? -1 : mc.field_71439_g.func_146107_m().func_77444_a(stat);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        // An empty detail adds no parentheses, as with the retry check.
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    private void next(int waitTicks) {
        step++;
        wait = waitTicks;
    }

    private void finish() {
        // Setting step to -1 first stops any further tick work, even if writing the report throws.
        step = -1;
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) writer.println(line);
            writer.close();
        } catch (Exception ignore) {
        }
        // Removing the marker stops the test from running again on the next launch; if the delete
        // fails, the file is removed when the JVM exits.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
