/*
 * Runs a scripted canvas test as a numbered sequence of steps, driven from the end phase of each
 * client tick. Each step may queue work for the server thread with onServer and then call next to
 * set how many ticks pass before the following step runs. Server tasks only append to serverLines
 * and write volatile fields. A later client step reads those fields and calls flush to move the
 * queued lines into report, so each server result is read at least one wait after it was
 * requested. Any step number that has no case, including 98 and 99 used for early exits, ends the
 * run in finish.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.client.canvas.ClientCanvas;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.gui.GuiCanvasPainter;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Development stress test for canvases. It runs only when {@code btb_canvas_stress_devtest.txt} exists
 * in the game directory: it creates a superflat world, spawns a wall of 36 canvases, paints them through
 * a phantom session, saves and reloads them (first from the disk cache, then from the server), drives
 * the painter GUI in bursts while comparing the client and server copies of canvas 0, writes
 * {@code btb_canvas_stress_report.txt}, deletes the marker file and quits.
 *
 * <p>Server work runs in server ticks via {@link ServerThreadUtil#addScheduledTask}; its report lines are
 * collected and merged into the report on the client thread.
 */
@SideOnly(Side.CLIENT)
public final class CanvasStressTest {

    /**
     * Checked relative to the game directory both when registering and, through the same File,
     * when deleting it in finish.
     */
    private static final String MARKER = "btb_canvas_stress_devtest.txt";

    /**
     * Canvases are laid out 18 to a row, in 2 rows.
     */
    private static final int COLUMNS = 18;
    private static final int ROWS = 2;
    private static final int COUNT = COLUMNS * ROWS;
    /**
     * Pixel width and height of a canvas image, used to pick random paint coordinates in the range
     * 0 to 511.
     */
    private static final int SIDE = 512;
    /**
     * Fixed identity under which server-side strokes are painted, kept apart from the real
     * player's.
     */
    private static final UUID PHANTOM = new UUID(0x5EEDL, 0xBEEFL);
    private static final int PHANTOM_ENTITY_ID = -7;
    /** 60 seconds at 20 ticks per second. */
    private static final int READY_TIMEOUT_TICKS = 1200;

    /**
     * The single client instance read and driven by every step.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Written only on the client thread; becomes the report file in finish.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * A concurrent list because server tasks append to it while the client thread drains it in
     * flush.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * Fixed seed so the client-side strokes, fills and stroke positions repeat from run to run.
     */
    private final Random random = new Random(7L);

    /**
     * Index of the next case in advance; a negative value stops all further ticks.
     */
    private int step;
    /**
     * Ticks left to skip before advance runs again; set by next, and set to 1 directly by steps
     * that repeat.
     */
    private int wait;
    /**
     * Counts only ticks spent on the main menu, so the world is created 40 such ticks after the
     * menu appears.
     */
    private int menuTicks;

    /**
     * Block coordinates recorded in step 2; gy is one below the floor of the player's bounding
     * box.
     */
    private int px;
    private int gy;
    private int pz;
    /**
     * X of the wall's centre, 300 blocks from px.
     */
    private int wx;
    /**
     * While set, onClientTick rewrites the view angles every tick so that they stay at lookYaw and
     * lookPitch.
     */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    /**
     * Number of waitForReady calls since the current reload began; reset before each reload.
     */
    private int waitedTicks;
    private int undosLeft;
    private int duetTicks;
    /**
     * Strokes still to draw in burst 1, taken two at a time.
     */
    private int burstLeft;
    /**
     * Estimated packet count from burst, shown in the consistency lines.
     */
    private int sentOps;
    private long clientNanos;

    /**
     * Filled on the server thread by buildWall; an entry stays 0 for a canvas that did not fit.
     */
    private final long[] ids = new long[COUNT];
    private final int[] entityIds = new int[COUNT];
    /**
     * Written after ids and entityIds are filled, and reported in step 4.
     */
    private volatile boolean idsReady;
    /**
     * Values of canvas 0 on the server, set by crcAndStats and compared in consistency; a CRC of
     * -1 means the server had no image.
     */
    private volatile long serverCrc;
    private volatile int serverSeq;
    private volatile int loadedCanvases;
    /**
     * Server sequence number of canvas 0 taken by rememberSeq; consistency subtracts it from
     * serverSeq.
     */
    private volatile int serverSeqMark;

    private CanvasStressTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers a handler only when the marker file exists; otherwise nothing is registered and
     * nothing runs.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new CanvasStressTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the end phase only; a step of -1 set by finish turns the handler
        // off.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // The look is reapplied before the wait check, so it also holds on ticks that advance
        // skips.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable is written to the report with its stack, and step 99 falls to the default
        // case, which ends the run on the next tick.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            // Each case ends with next unless it is polling, in which case it returns early and
            // runs again on a later tick.
            case 0 -> {
                if (mc.field_71462_r instanceof GuiMainMenu) {
                    // The world name and seed are fixed; func_77166_b is applied to the settings
                    // before the world is created.
                    if (++menuTicks >= 40) {
                        mc.func_71371_a("btbcanvasstress", "btbcanvasstress",
                            new WorldSettings(4646L, WorldSettings.GameType.CREATIVE, false, false,
                                WorldType.field_77138_c).func_77166_b());
                        // next(0) lets step 1 start checking on the very next tick.
                        next(0);
                    }
                }
            }
            case 1 -> {
                // Waits until the world and player both exist and no screen is open, then lets 60
                // more ticks pass.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    next(60);
                }
            }
            case 2 -> {
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                // Takes the floor of the bounding box's lower y and subtracts one, so gy is the
                // block under the player.
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                wx = px + 300;
                // These commands are sent through the player as chat commands, before any
                // server-side code runs.
                for (String command : new String[] {
                    "/difficulty 0", "/time set 6000", "/weather clear",
                    "/gamerule doDaylightCycle false", "/clear"
                }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // Places the camera 46.5 blocks in z from the wall at pz - 6; the yaw of 180 turns
                // it toward smaller z.
                view(wx + 0.5, gy + 6, pz + 40.5, 180.0F, 2.0F);
                next(60);
            }
            case 3 -> {
                // The wall is built on the server thread; the 60-tick wait gives the task time to
                // run before step 4 reads ids.
                onServer(this::buildWall);
                next(60);
            }
            case 4 -> {
                // Moves the spawn report lines from the server into the report before the client
                // counts are added.
                flush();
                report.add("ids ready " + idsReady);
                // Set to true for the screenshots; step 13 clears it while the painter is in use,
                // step 34 sets it again, and finish clears it.
                mc.field_71474_y.field_74319_N = true;
                report.add("client after spawn: " + clientCount() + " canvases known, "
                    + ClientCanvasManager.statsForTest() + ", " + fps());
                shot("cs01_36_blank");
                onServer(this::paintAll);
                next(40);
            }
            case 5 -> {
                flush();
                report.add("client after phantom painting: " + ClientCanvasManager.statsForTest() + ", "
                    + fps());
                // The save is queued here; step 6 checks the files on disk 60 ticks later.
                onServer(this::saveAllAndStats);
                next(60);
            }
            case 6 -> {
                flush();
                onServer(this::filesAndStats);
                next(5);
            }
            case 7 -> {
                flush();
                // Counts every entry in the cache directory, not only files that belong to this
                // test.
                report.add("client cache files: " + countCacheFiles());
                shot("cs02_36_painted");
                // Cold start from the local cache, not from the server.
                ClientCanvasManager.clear();
                waitedTicks = 0;
                next(1);
            }
            case 8 -> {
                // Polls until all 36 canvases are ready or the timeout passes; either way the next
                // step follows.
                if (!waitForReady("reload from the disk cache")) {
                    return;
                }
                report.add("  " + ClientCanvasManager.statsForTest());
                next(20);
            }
            case 9 -> {
                // Same again, but with every cache file deleted, so this reload comes from the server.
                report.add("deleted cache files: " + deleteCacheFiles());
                // Clearing the client manager after the cache files are deleted forces every
                // canvas to come back from the server.
                ClientCanvasManager.clear();
                waitedTicks = 0;
                next(1);
            }
            case 10 -> {
                if (!waitForReady("reload from the server")) {
                    return;
                }
                report.add("  " + ClientCanvasManager.statsForTest());
                // Server stats are queued here and moved into the report at step 11.
                onServer(this::serverStats);
                next(20);
            }
            case 11 -> {
                flush();
                // Stand in front of the first canvas, looking up at it.
                int tileX = wx - 34;
                view(tileX + 1.0, gy + 1, pz - 2.5, 180.0F, -25.0F);
                mc.field_71439_g.field_71071_by.field_70461_c = 8;
                next(15);
            }
            case 12 -> {
                // Canvas 0 is the target of every painter step that follows.
                interact(entityIds[0]);
                next(30);
            }
            case 13 -> {
                GuiCanvasPainter gui = painter();
                report.add("painter open: " + (gui != null ? gui.describeForTest() : "NO, " + name(mc.field_71462_r)));
                // With no painter open, step 98 has no case, so the run ends in finish on the next
                // tick.
                if (gui == null) {
                    step = 98;
                    return;
                }
                mc.field_71474_y.field_74319_N = false;
                // Marks the server sequence number before burst 1, so consistency can show how
                // many ops the server took.
                onServer(this::rememberSeq);
                // Thirty strokes, two per tick.
                burstLeft = 30;
                // Both counters start at zero here and sum over all the burst calls of step 14.
                sentOps = 0;
                clientNanos = 0;
                next(2);
            }
            case 14 -> {
                // Each pass draws two strokes and sets wait to 1, so the next pass skips one tick.
                if (burstLeft > 0) {
                    GuiCanvasPainter gui = painter();
                    long t0 = System.nanoTime();
                    sentOps += burst(gui, 2, 64);
                    clientNanos += System.nanoTime() - t0;
                    burstLeft -= 2;
                    wait = 1;
                    return;
                }
                // The packet count is the estimate from burst, not a count of packets actually
                // sent.
                report.add("burst 1: 30 strokes of brush 64 over 15 ticks, "
                    + sentOps + " packets, client apply " + ms(clientNanos) + " ms, "
                    + ClientCanvasManager.statsForTest());
                next(60);
            }
            case 15 -> {
                // Reads the server CRC; the 5-tick wait lets the task run before step 16 compares.
                onServer(this::crcAndStats);
                next(5);
            }
            case 16 -> {
                flush();
                // Compares the client and server copies of canvas 0 after burst 1 has settled.
                consistency("after burst 1");
                onServer(this::rememberSeq);
                next(2);
            }
            case 17 -> {
                // Four times the strokes of burst 1, all in a single tick.
                GuiCanvasPainter gui = painter();
                long t0 = System.nanoTime();
                // Assigns, rather than adds, so the consistency lines after this show burst 2's
                // estimate alone.
                sentOps = burst(gui, 120, 64);
                report.add("burst 2: 120 strokes of brush 64, " + (sentOps) + " packets, client apply "
                    + ms(System.nanoTime() - t0) + " ms");
                next(40);
            }
            case 18 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 19 -> {
                flush();
                // Allows 240 more ticks before the next comparison, to see whether the copies come
                // back together.
                consistency("2 s after burst 2 (drops expected, so a mismatch is expected)");
                next(240);
            }
            case 20 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 21 -> {
                flush();
                consistency("14 s after burst 2 (healed by the save checksum)");
                GuiCanvasPainter gui = painter();
                long t0 = System.nanoTime();
                // Each fill uses a random colour at a random seed point within the 512 by 512
                // image.
                for (int i = 0; i < 10; i++) {
                    gui.fillForTest(randomColor(), random.nextInt(SIDE), random.nextInt(SIDE));
                }
                report.add("10 flood fills of " + SIDE + "x" + SIDE + ": client " + ms(System.nanoTime() - t0) + " ms");
                next(40);
            }
            case 22 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 23 -> {
                flush();
                consistency("after the fills");
                // Twenty repeats of step 24, each followed by a 10-tick wait.
                undosLeft = 20;
                next(1);
            }
            case 24 -> {
                if (undosLeft > 0) {
                    undosLeft--;
                    // Action code 2 is sent with an empty string; the check after the loop labels
                    // these calls as undos.
                    painter().actionForTest(2, "");
                    wait = 10;
                    return;
                }
                next(40);
            }
            case 25 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 26 -> {
                flush();
                consistency("after 20 undos");
                onServer(this::rememberSeq);
                duetTicks = 40;
                next(2);
            }
            case 27 -> {
                // The GUI paints the left part of canvas 0 while a phantom paints the right part.
                if (duetTicks > 0) {
                    duetTicks--;
                    // Keeps y between 20 and 491 so the stroke's end, moved by -10 to +10, stays
                    // inside the image.
                    int y = 20 + random.nextInt(SIDE - 40);
                    painter().strokeForTest(false, 0xFF4040, 16, 100, 10, y, 240, y + random.nextInt(21) - 10);
                    // The GUI stroke covers x from 10 to 240 and the phantom covers 272 to 499, so
                    // the two never overlap.
                    onServer(() -> phantomStroke(0, 272, 500, 20, 8));
                    wait = 1;
                    return;
                }
                // Gives the server 80 ticks to take every queued stroke before the CRC is read.
                next(80);
            }
            case 28 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 29 -> {
                flush();
                consistency("after two painters in separate halves (must match)");
                onServer(this::rememberSeq);
                duetTicks = 20;
                next(2);
            }
            case 30 -> {
                // The GUI and the phantom paint over the same area of canvas 0.
                if (duetTicks > 0) {
                    duetTicks--;
                    // Here both painters work within x 100 to 400, so their strokes cross and the
                    // result depends on the order the server applies them.
                    int y = 100 + random.nextInt(300);
                    painter().strokeForTest(false, 0x40FF40, 24, 60, 100, y, 400, y + random.nextInt(41) - 20);
                    // Like step 27 but in the overlapping range, with 60 percent opacity and size
                    // 12 for the phantom.
                    onServer(() -> phantomStroke(0, 100, 400, 60, 12));
                    wait = 1;
                    return;
                }
                next(40);
            }
            case 31 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 32 -> {
                flush();
                consistency("2 s after overlapping painters (may differ)");
                next(240);
            }
            case 33 -> {
                onServer(this::crcAndStats);
                next(5);
            }
            case 34 -> {
                flush();
                consistency("14 s after overlapping painters (healed)");
                shot("cs03_painter_after_stress");
                // Closes the painter only if a screen is still open, then goes back to the wall
                // view for a screenshot.
                if (mc.field_71462_r != null) {
                    mc.field_71439_g.func_71053_j();
                }
                mc.field_71474_y.field_74319_N = true;
                view(wx + 0.5, gy + 6, pz + 40.5, 180.0F, 2.0F);
                next(40);
            }
            case 35 -> {
                shot("cs04_wall_after_stress");
                report.add("client before leaving: " + clientCount() + " entities, " + ClientCanvasManager.statsForTest());
                // Move away from the wall, then come back to it later.
                view(px + 0.5, gy + 6, pz + 0.5, 0.0F, 0.0F);
                // The camera stays at the spawn point, 300 blocks from the wall, for 400 ticks
                // before the counts are taken.
                next(400);
            }
            case 36 -> {
                // On the server the canvases are counted through canvasEntity; on the client
                // clientCount scans the loaded entities.
                onServer(this::countLoaded);
                next(5);
            }
            case 37 -> {
                flush();
                report.add("client while away: " + clientCount() + " entities, " + ClientCanvasManager.statsForTest());
                view(wx + 0.5, gy + 6, pz + 40.5, 180.0F, 2.0F);
                next(120);
            }
            case 38 -> {
                onServer(this::countLoaded);
                next(5);
            }
            case 39 -> {
                flush();
                report.add("client after return: " + clientCount() + " entities, "
                    + ClientCanvasManager.statsForTest() + ", " + fps());
                shot("cs05_wall_after_reload");
                onServer(this::saveAllAndStats);
                next(80);
            }
            case 40 -> {
                flush();
                onServer(this::filesAndStats);
                next(5);
            }
            default -> finish();
        }
    }

    /**
     * Draws {@code strokes} random strokes through the open painter and returns the number of packets
     * they take at up to 64 points per packet.
     */
    private int burst(GuiCanvasPainter gui, int strokes, int size) {
        // For example, a stroke from (10, 20) to (200, 50) covers max(190, 30) + 1 = 191 points,
        // which is (191 + 63) / 64 = 3 packets.
        int packets = 0;
        for (int s = 0; s < strokes; s++) {
            int sx = random.nextInt(SIDE);
            int sy = random.nextInt(SIDE);
            int ex = random.nextInt(SIDE);
            int ey = random.nextInt(SIDE);
            gui.strokeForTest(false, randomColor(), size, 100, sx, sy, ex, ey);
            // The longer axis gives the point count, plus one for the start point.
            int d = Math.max(Math.abs(ex - sx), Math.abs(ey - sy)) + 1;
            // Integer ceiling division by 64.
            packets += (d + 64 - 1) / 64;
        }
        return packets;
    }

    /** A random dye colour without its alpha byte. */
    private int randomColor() {
        // The mask keeps the low 24 bits of the dye value and drops the top byte.
        return CanvasColors.dye(random.nextInt(16)) & 0xFFFFFF;
    }

    /** Compares the client's copy of canvas 0 with the last values read on the server. */
    private void consistency(String when) {
        // Only canvas 0 is compared; the client copy is looked up by its canvas id, which is 0 if
        // it was never placed.
        ClientCanvas cc = ClientCanvasManager.canvasForTest(ids[0]);
        if (cc == null) {
            report.add("consistency " + when + ": no client canvas");
            return;
        }
        // The client CRC is computed now, while the server values are those from the last
        // crcAndStats.
        long clientCrc = cc.image.crc32();
        // The client and server sequence numbers are printed side by side rather than compared;
        // only the CRCs give EQUAL or DIFFERENT.
        report.add("consistency " + when + ": client seq " + cc.seq() + " vs server seq " + serverSeq
            + ", crc " + (clientCrc == serverCrc ? "EQUAL" : "DIFFERENT")
            + ", ops sent since mark " + sentOps + ", ops the server took " + (serverSeq - serverSeqMark)
            + ", ready " + cc.isReady());
    }

    /** Steps that need every canvas back from disk or from the server call this until they all are. */
    private boolean waitForReady(String what) {
        // A canvas counts as ready only if the client manager has it and reports it ready.
        int ready = 0;
        for (long id : ids) {
            ClientCanvas cc = ClientCanvasManager.canvasForTest(id);
            if (cc != null && cc.isReady()) {
                ready++;
            }
        }
        // Returns true both on success and on timeout, so the step continues either way.
        if (ready == COUNT) {
            report.add(what + ": all " + COUNT + " ready after " + waitedTicks + " ticks");
            return true;
        }
        // Counts a call each time the canvases are not all ready; more than 1200 such calls gives
        // a timeout.
        if (++waitedTicks > READY_TIMEOUT_TICKS) {
            report.add(what + ": TIMEOUT, " + ready + " of " + COUNT + " ready after " + waitedTicks + " ticks");
            return true;
        }
        // Returning false leaves step unchanged, so the same case calls this again after one
        // skipped tick.
        wait = 1;
        return false;
    }

    /**
     * Counts client entities whose canvas id is in ids, so canvases from other sources are left
     * out.
     */
    private int clientCount() {
        int n = 0;
        for (Object o : mc.field_71441_e.field_72996_f) {
            // indexOf returns -1 for any id not in ids.
            if (o instanceof EntityCanvas && indexOf(((EntityCanvas) o).canvasId()) >= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Linear search over the 36 ids; the first match wins.
     */
    private int indexOf(long canvasId) {
        for (int i = 0; i < COUNT; i++) {
            if (ids[i] == canvasId) {
                return i;
            }
        }
        return -1;
    }

    /** Parsed out of the debug line so it can be logged per step. */
    private String fps() {
        // For example, a debug line "58 fps, ..." has " fps" at index 2 and gives "fps 58".
        String debug = mc.field_71426_K;
        // A null line, or one where " fps" is missing or starts at index 0, gives "fps ?".
        int fpsAt = debug == null ? -1 : debug.indexOf(" fps");
        return "fps " + (fpsAt > 0 ? debug.substring(0, fpsAt) : "?");
    }

    /**
     * The client's disk cache, relative to the game directory.
     */
    private File cacheDir() {
        return new File(mc.field_71412_D, "mc17101/canvases");
    }

    private int countCacheFiles() {
        File[] files = cacheDir().listFiles();
        return files == null ? 0 : files.length;
    }

    /**
     * Deletes every entry in the directory and counts only the deletes that succeed; a missing
     * directory gives 0.
     */
    private int deleteCacheFiles() {
        File[] files = cacheDir().listFiles();
        int n = 0;
        if (files != null) {
            for (File f : files) {
                if (f.delete()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Right-clicks the canvas entity as the player would, which is what opens the painter GUI. */
    private void interact(int entityId) {
        // Looks the entity up in the client world by id; if it is absent, a line is added to the
        // report and nothing else happens.
        Entity entity = mc.field_71441_e.func_73045_a(entityId);
        if (entity == null) {
            report.add("step " + step + ": no client entity " + entityId);
            return;
        }
        // Passes the client player and the entity to func_78768_b of field_71442_b.
        mc.field_71442_b.func_78768_b(mc.field_71439_g, entity);
    }

    /**
     * Returns null whenever some other screen, or no screen, is open, so callers after step 13
     * rely on the painter staying open.
     */
    private GuiCanvasPainter painter() {
        return mc.field_71462_r instanceof GuiCanvasPainter ? (GuiCanvasPainter) mc.field_71462_r : null;
    }

    /**
     * Always the server world at dimension index 0, where the wall is built.
     */
    private World world() {
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    private EntityPlayerMP player() {
        // Finds the server player whose name matches the client player's name.
        return MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    /** Finds the server entity for an index by its remembered entity id, else by its canvas id. */
    private EntityCanvas canvasEntity(int i) {
        // The entity id is checked against the canvas id too, so an id that now resolves to some
        // other entity is not used.
        Entity e = world().func_73045_a(entityIds[i]);
        if (e instanceof EntityCanvas && ((EntityCanvas) e).canvasId() == ids[i]) {
            return (EntityCanvas) e;
        }
        // The fallback scans every loaded entity of the world and returns the first canvas whose
        // id matches.
        for (Object o : world().field_72996_f) {
            if (o instanceof EntityCanvas && ((EntityCanvas) o).canvasId() == ids[i]) {
                return (EntityCanvas) o;
            }
        }
        return null;
    }

    /**
     * Runs on the server thread, so it writes results only to serverLines and the shared id
     * arrays.
     */
    private void buildWall() {
        World w = world();
        long t0 = System.nanoTime();
        net.minecraft.block.Block cyanFlower = ModBlocks.CYAN_FLOWER;
        // A stone wall behind the canvases.
        for (int x = wx - 37; x <= wx + 37; x++) {
            for (int y = gy + 1; y <= gy + 10; y++) {
                // Fills a wall 75 blocks wide and 10 high at z = pz - 6, the same z the canvases
                // are created at.
                w.func_147465_d(x, y, pz - 6, Blocks.field_150348_b, 0, 2);
            }
        }
        int placed = 0;
        // Index i maps to column i % 18 and row i / 18, so index 18 is column 0 of row 1.
        for (int i = 0; i < COUNT; i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            // Columns are 4 blocks apart starting at wx - 34, so column 17 is at wx + 34; the rows
            // are at gy + 3 and gy + 7.
            EntityCanvas c = new EntityCanvas(w, wx - 34 + col * 4,
                gy + 3 + row * 4, pz - 6, 0, 4, 4);
            c.setCanvasId(ServerCanvasManager.newCanvasId());
            // Every canvas is owned by the real player, while the phantom paints them later.
            c.setOwner(player().func_110124_au(), player().func_70005_c_());
            c.setBottomColor(CanvasColors.dye(i % 16));
            c.setPaletteMask(CanvasColors.with(CanvasColors.with(0, 1), 4));
            c.setLocked(false);
            // A canvas that fails func_70518_d is not spawned and keeps id 0 in ids.
            if (!c.func_70518_d()) {
                serverLines.add("canvas " + i + " does not fit at column " + col + " row " + row);
                continue;
            }
            w.func_72838_d(c);
            // Ids are recorded only after the entity has been added to the world.
            ids[i] = c.canvasId();
            entityIds[i] = c.func_145782_y();
            placed++;
        }
        // Set even when some canvases did not fit; the count placed shows how many did.
        idsReady = true;
        serverLines.add("spawned " + placed + " of " + COUNT + " canvases in " + ms(System.nanoTime() - t0)
            + " ms; " + heap());
        // Counts cyan flowers on the surface around the spawn point.
        int flowerHits = 0;
        // Checks 321 by 321 positions on the layer above the ground.
        for (int x = px - 160; x <= px + 160; x++) {
            for (int z = pz - 160; z <= pz + 160; z++) {
                // Compared by reference with the block from ModBlocks.
                if (w.func_147439_a(x, gy + 1, z) == cyanFlower) {
                    flowerHits++;
                }
            }
        }
        serverLines.add("cyan flowers on the superflat surface within 160 blocks: " + flowerHits
            + " (0 expected)");
    }

    /**
     * Paints every canvas as the phantom player: 10 random ops of 16 points each, brush 32, full
     * opacity, then leaves the canvas.
     */
    private void paintAll() {
        // Runs on the server thread and paints each canvas that canvasEntity finds.
        long t0 = System.nanoTime();
        int ops = 0;
        // A separate seeded generator, so the server strokes repeat from run to run independently
        // of the client's random.
        Random r = new Random(11L);
        for (int i = 0; i < COUNT; i++) {
            EntityCanvas c = canvasEntity(i);
            if (c == null) {
                continue;
            }
            for (int s = 0; s < 10; s++) {
                CanvasOp op = new CanvasOp();
                // Brush 32 at opacity 255, using one of the 16 dye colours.
                op.reset(0, CanvasColors.dye(r.nextInt(16)), 32, 255);
                op.begin = true;
                op.end = true;
                int x = r.nextInt(SIDE);
                int y = r.nextInt(SIDE);
                // Each op is a random walk of 16 points.
                for (int p = 0; p < 16; p++) {
                    op.addPoint(x, y);
                    // Each point moves by -40 to +40 on both axes and is clamped to 0 to 511.
                    x = Math.max(0, Math.min(SIDE - 1, x + r.nextInt(81) - 40));
                    y = Math.max(0, Math.min(SIDE - 1, y + r.nextInt(81) - 40));
                }
                // Only ops that paintAsForTest accepts are counted.
                if (ServerCanvasManager.paintAsForTest(PHANTOM, PHANTOM_ENTITY_ID, c, op)) {
                    ops++;
                }
            }
            // The phantom leaves each canvas after its 10 ops are painted.
            ServerCanvasManager.leaveAsForTest(PHANTOM, c.canvasId());
        }
        serverLines.add("phantom painted " + ops + " ops of 16 points, brush 32, on " + COUNT
            + " canvases in " + ms(System.nanoTime() - t0) + " ms; " + ServerCanvasManager.statsForTest()
            + "; " + heap());
    }

    private void saveAllAndStats() {
        long t0 = System.nanoTime();
        // Only the time taken to issue the save is measured; step 6 checks the files on disk
        // later.
        ServerCanvasManager.saveAllForTest();
        serverLines.add("saveAll issued in " + ms(System.nanoTime() - t0) + " ms; "
            + ServerCanvasManager.statsForTest() + "; " + tickTimes() + "; " + heap());
    }

    private void filesAndStats() {
        int files = 0;
        // A canvas that did not fit still has id 0 here and is checked as well.
        for (long id : ids) {
            if (ServerCanvasManager.hasFile(id)) {
                files++;
            }
        }
        serverLines.add("files on disk: " + files + " of " + COUNT + "; "
            + ServerCanvasManager.statsForTest() + "; " + heap());
    }

    private void serverStats() {
        serverLines.add("server: " + ServerCanvasManager.statsForTest() + "; " + tickTimes() + "; " + heap());
    }

    private void rememberSeq() {
        // Read on the server thread and written into a volatile field for the client to read.
        serverSeqMark = ServerCanvasManager.seqForTest(ids[0]);
    }

    /** Records the CRC and sequence number of canvas 0 on the server for the next consistency check. */
    private void crcAndStats() {
        // Both the CRC and the sequence number are taken in the same server task.
        CanvasImage image = ServerCanvasManager.imageForTest(ids[0]);
        // -1 marks a missing image, so it is compared as a CRC in consistency.
        serverCrc = image == null ? -1L : image.crc32();
        serverSeq = ServerCanvasManager.seqForTest(ids[0]);
        serverLines.add("server canvas 0: " + ServerCanvasManager.describeSession(ids[0])
            + "; " + ServerCanvasManager.statsForTest() + "; " + tickTimes() + "; " + heap());
    }

    /**
     * A phantom stroke into canvas {@code index} restricted to the x range {@code [x0, x1)}, so that it
     * can be kept apart from, or laid over, what the GUI paints at the same time.
     */
    private void phantomStroke(int index, int x0, int x1, int opacityPercent, int size) {
        // Does nothing if canvas 0 cannot be found on the server.
        EntityCanvas c = canvasEntity(index);
        if (c == null) {
            return;
        }
        // Seeded from the clock, so phantom strokes differ from run to run.
        Random r = new Random(System.nanoTime());
        CanvasOp op = new CanvasOp();
        // For example, 60 percent gives 60 * 255 / 100 = 153 and 20 percent gives 51; the max
        // keeps 0 percent at an opacity of 1.
        op.reset(0, 0x4040FF, size, Math.max(1, opacityPercent * 255 / 100));
        op.begin = true;
        op.end = true;
        // The start x is in [x0, x1); for 272 and 500 that is 272 to 499.
        int x = x0 + r.nextInt(x1 - x0);
        int y = r.nextInt(SIDE);
        for (int p = 0; p < 8; p++) {
            op.addPoint(x, y);
            // x moves by -20 to +20 and is clamped to [x0, x1 - 1], so the stroke never leaves its
            // range.
            x = Math.max(x0, Math.min(x1 - 1, x + r.nextInt(41) - 20));
            // y moves down by 3 each point and is clamped to 511.
            y = Math.max(0, Math.min(SIDE - 1, y + 3));
        }
        // The result is ignored here, unlike in paintAll.
        ServerCanvasManager.paintAsForTest(PHANTOM, PHANTOM_ENTITY_ID, c, op);
    }

    /** Counts the test canvases that the server world still has loaded. */
    private void countLoaded() {
        // A canvas counts only if canvasEntity finds it in the loaded server world.
        int n = 0;
        for (int i = 0; i < COUNT; i++) {
            if (canvasEntity(i) != null) {
                n++;
            }
        }
        // Stored in a volatile field in addition to the report line.
        loadedCanvases = n;
        serverLines.add("server canvases loaded: " + n + " of " + COUNT + "; " + ServerCanvasManager.statsForTest()
            + "; " + heap());
    }

    /** Average and maximum of the server's recorded tick times. */
    private static String tickTimes() {
        // Reads the recorded tick times and the current cursor from the server.
        long[] times = MinecraftServer.func_71276_C().field_71311_j;
        int cursor = MinecraftServer.func_71276_C().func_71259_af();
        long sum = 0;
        long max = 0;
        // Visits every slot once, starting just before the cursor and walking backward.
        for (int i = 1; i <= times.length; i++) {
            // floorMod wraps negative indices; with 100 slots and cursor 3, i = 1 reads slot 2 and
            // i = 4 reads slot 99.
            long t = times[Math.floorMod(cursor - i, times.length)];
            sum += t;
            if (t > max) {
                max = t;
            }
        }
        // The average divides by the array length, so slots that hold 0 also lower the average.
        return "server tick avg " + ms(sum / times.length) + " ms, max " + ms(max) + " ms (last "
            + times.length + ")";
    }

    private static String heap() {
        Runtime rt = Runtime.getRuntime();
        // Used heap, in whole megabytes.
        return "heap " + ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)) + " MB";
    }

    private static String ms(long nanos) {
        // Nanoseconds to milliseconds with one decimal; Locale.ROOT keeps the decimal point a dot
        // whatever the system locale.
        return String.format(Locale.ROOT, "%.1f", nanos / 1.0E6);
    }

    private static String name(Object o) {
        return o == null ? "none" : o.getClass().getSimpleName();
    }

    /**
     * The task runs later on the server thread, so callers wait some ticks before they read its
     * results.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * remove(0) drains the list in order, and lines that a server task adds while the loop runs
     * are moved as well.
     */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    private void view(double x, double y, double z, float yaw, float pitch) {
        // Teleports through a chat command, so the move reaches the server rather than only
        // changing the client position.
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        lookYaw = yaw;
        lookPitch = pitch;
        // From here onClientTick holds the angles every tick.
        holdLook = true;
    }

    private void shot(String name) {
        // The PNG is written under the game directory at the current display size.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
            mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * Steps are always taken one at a time; the wait applies before the new step first runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set before the report is written, so that onClientTick ignores every later tick.
        step = -1;
        flush();
        report.add("final client: " + ClientCanvasManager.statsForTest() + ", " + heap());
        mc.field_71474_y.field_74319_N = false;
        try {
            File out = new File(mc.field_71412_D, "btb_canvas_stress_report.txt");
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(out), "UTF-8"));
            for (String line : report) {
                pw.println(line);
            }
            pw.close();
        } catch (Exception ignored) {
        }
        // Deleting the marker means the next launch does not register the test again.
        marker.delete();
        // Called after the report is written and the marker is deleted.
        mc.func_71400_g();
    }
}
