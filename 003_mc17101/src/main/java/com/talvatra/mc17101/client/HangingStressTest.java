/*
 * Runs a scripted client-side test of how hanging pictures are drawn and hidden, and checks for
 * leaks, once when a marker file exists in the game directory. Each client tick advances a
 * numbered step machine. The steps create a creative world with a fixed seed, queue the hall
 * construction on the server thread and wait for photo and canvas textures. They then walk the
 * PLAN samples: each changes the world, holds a fixed view, profiles through RenderStats and takes
 * a screenshot. Six teleport-away-and-back cycles follow, recording heap, texture and entity
 * counts, before the checks run and finish writes the report. Server tasks report back through
 * volatile fields, serverDone and the synchronized serverLines list, while a daemon thread encodes
 * the photo PNGs that build waits for.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.canvas.CanvasColors;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.diag.RenderStats;
import com.talvatra.mc17101.client.render.CanvasLists;
import com.talvatra.mc17101.client.render.DisplayLists;
import com.talvatra.mc17101.client.render.FrameBodyLists;
import com.talvatra.mc17101.client.render.HangingCulling;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.util.HangingDirections;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.item.EntityPainting;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;

/**
 * The dev-test for hanging entities, run when its marker file is in the game
 * directory. It builds a hall of item frames, photo frames, paintings and
 * canvases in a new creative world, measures their drawing and hiding from
 * fixed views, reloads the hall several times to look for leaks, and writes a
 * report before closing the game.
 */
@SideOnly(Side.CLIENT)
public final class HangingStressTest {

    /**
     * The marker's presence in the game directory turns the test on; finish deletes it, so one
     * placed marker gives one run.
     */
    private static final String MARKER = "btb_hanging_stress_devtest.txt";
    /**
     * Written to the game directory by finish, with the pass/fail tally inserted as its first
     * line.
     */
    private static final String REPORT = "btb_hanging_stress_report.txt";
    /**
     * Counted in client ticks over the whole run, waits included: 9600 ticks at 20 per second is
     * eight minutes before the watchdog writes the report and ends the run.
     */
    private static final int WATCHDOG_TICKS = 2400 * 4;
    private static final int SAMPLE_SECONDS = 5;

    /**
     * 30 columns by 10 rows gives the 300 item frames that the first sample and the build check
     * expect.
     */
    private static final int FRAME_COLUMNS = 30;
    private static final int FRAME_ROWS = 10;
    /**
     * The 100 photo frames sit 25 to a row, so i % 25 gives the column and i / 25 gives rows 0 to
     * 3.
     */
    private static final int PHOTOS = 100;
    private static final int PHOTO_COLUMNS = 25;

    /**
     * 12 by 4 painting slots, four blocks apart on each axis; a slot whose painting fails its
     * placement check stays empty, and the checks tolerate up to 8 such slots.
     */
    private static final int PAINTING_COLUMNS = 12;
    private static final int PAINTING_ROWS = 4;

    /**
     * 9 by 4 gives 36 canvases; canvasIds is sized from these two.
     */
    private static final int CANVAS_COLUMNS = 9;
    private static final int CANVAS_ROWS = 4;

    /**
     * The build check accepts up to 5 of these missing.
     */
    private static final int FLOOR_FRAMES = 20;
    /**
     * Number of away-and-back cycles; the leak checks compare cycle index 1 with index 5.
     */
    private static final int CYCLES = 6;
    /**
     * Added to px by the roam teleport, so the player stands far from the hall before coming back.
     */
    private static final int AWAY = 500;
    /**
     * Identity that the canvas strokes are painted under, passed with PHANTOM_ENTITY_ID to
     * ServerCanvasManager and released with leaveAsForTest after each canvas.
     */
    private static final UUID PHANTOM = new UUID(0x5EEDL, 0xBEEFL);
    private static final int PHANTOM_ENTITY_ID = -7;

    /**
     * Step numbers that are named because runPlan and the cycle loop depend on them: ROAM_STEP and
     * COME_STEP repeat once per cycle.
     */
    private static final int PLAN_STEP = 6;
    private static final int ROAM_STEP = 7;
    private static final int COME_STEP = 8;

    /**
     * Captured once at construction; every client read and command in this class goes through it.
     */
    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Filled from the server thread and the painter thread while the client thread owns report,
     * hence the synchronized list; finish copies it into report under its lock.
     */
    private final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Encodes photoPngs in the background from registration on; build waits for it with join
     * before storing the images.
     */
    private final Thread painter;
    /**
     * One PNG per photo, indexed like photoIds; an entry left null by a failed encode is skipped
     * when storing.
     */
    private final byte[][] photoPngs = new byte[PHOTOS][];
    private final long[] photoIds = new long[PHOTOS];
    /**
     * Filled by build with each placed canvas's id at its row-major index; the entry stays zero
     * for a canvas that does not fit.
     */
    private final long[] canvasIds = new long[CANVAS_COLUMNS * CANVAS_ROWS];

    /**
     * Index into advance's switch; -1 after finish, which makes onClientTick ignore every further
     * tick.
     */
    private int step;
    /**
     * Ticks left to skip before advance runs again, set through next or directly by runPlan.
     */
    private int wait;
    private int menuTicks;
    private int totalTicks;
    private int passed;
    private int failed;
    private int loadWaited;
    private int cycle;
    /**
     * Set by build and sampleServer when they end, including after a failure, and reset by the
     * client step that consumes it so the next wait starts clear.
     */
    private volatile boolean serverDone;
    /**
     * Text of a server-side exception, written by any of the server tasks; finish adds it to the
     * report.
     */
    private volatile String serverFailure;
    /**
     * Saved before the test world forces peaceful and restored in finish.
     */
    private EnumDifficulty savedDifficulty;
    /**
     * Null leaves the view free; otherwise onClientTick writes this yaw and holdPitch onto the
     * player every tick.
     */
    private Float holdYaw;
    private float holdPitch;
    /**
     * The player's block position as build found it; every wall, teleport and curtain block is
     * placed relative to px, gy and pz.
     */
    private int px;
    private int gy;
    private int pz;
    /**
     * Written by build on the server thread and read by step 3's check on the client thread, hence
     * volatile.
     */
    private volatile int framesSpawned;
    private volatile int photoFramesSpawned;
    private volatile int paintingsSpawned;
    private volatile int canvasesSpawned;
    private volatile int floorFramesSpawned;
    private volatile int serverEntities;
    private volatile String serverTick;

    /**
     * One result array per PLAN sample from RenderStats.lastForTest, [0] drawn per frame and [1]
     * ms per frame as the report labels them. PLAN is static, so its length is known before this
     * field is sized.
     */
    private final double[][] samples = new double[PLAN.length][];
    private volatile int nearFramesSpawned;
    private final List<String> leakLines = new ArrayList<String>();
    /**
     * Per-cycle readings taken at step 10, indexed by cycle.
     */
    private final long[] heapSeries = new long[CYCLES];
    private final int[] textureSeries = new int[CYCLES];
    private final int[] clientEntitySeries = new int[CYCLES];
    private final int[] serverEntitySeries = new int[CYCLES];
    private final int[] photoTextureSeries = new int[CYCLES];
    private final int[] canvasTextureSeries = new int[CYCLES];
    /**
     * Photo textures loaded when step 5 stopped waiting.
     */
    private int loadedPhotosAtStart;
    /**
     * Two zeros until step 4 replaces it with ClientCanvasManager.countsForTest(), whose index 1
     * is the loaded canvas texture count compared against canvasIds.length.
     */
    private int[] canvasCountsAtStart = new int[2];

    /**
     * Values for Sample.action; runPlan acts on them in phase 0 before measuring and, for some,
     * again in phase 2 after measuring.
     */
    private static final int NOTHING = 0;
    private static final int EMPTY_NEAR_FRAMES = 1;
    private static final int CURTAIN_WITH_WINDOW = 2;
    private static final int CLOSE_WINDOW = 3;
    private static final int BREAK_ONE_BLOCK = 4;
    private static final int PEEK = 5;
    private static final int REMOVE_CURTAIN = 6;
    private static final int GO_BEHIND = 7;
    private static final int COME_BACK = 8;
    private static final int LIGHT_CANVASES = 9;

    /**
     * Ticks the walk key stays pressed in the peek sample; onClientTick releases it when the count
     * reaches zero.
     */
    private static final int PEEK_WALK_TICKS = 30;

    /** A picture at least this far in view (by the measured visible area) that
     *  the hiding test still reports hidden counts as late. */
    private static final double LATE_FRACTION = 0.40;

    /**
     * The painter is only created here; registerIfRequested starts it after both buses hold the
     * instance.
     */
    private HangingStressTest(File marker) {
        this.marker = marker;
        // Daemon, so an unfinished painter does not keep the JVM running once the game exits.
        painter = new Thread(this::paintPhotos, "btb-hanging-stress-painter");
        painter.setDaemon(true);
    }

    /** Registers the handlers only when the marker asks for them. */
    public static void registerIfRequested() {
        // The same directory field_71412_D also receives the report and the screenshots.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is registered and the class has no effect.
        if (!marker.isFile()) return;
        HangingStressTest test = new HangingStressTest(marker);
        // The instance goes on both event buses; the two tick handlers subscribe through
        // @SubscribeEvent.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
        test.painter.start();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick at the END phase; a negative step means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // The count includes ticks spent waiting, so a step that never completes still ends the
        // run, with a report naming the step and any open screen.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        // The angle fields are overwritten every tick so the view cannot drift while a sample is
        // prepared or measured.
        if (holdYaw != null && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = holdYaw;
            mc.field_71439_g.field_70126_B = holdYaw;
            mc.field_71439_g.field_70125_A = holdPitch;
            mc.field_71439_g.field_70127_C = holdPitch;
        }
        // Releases the walk key pressed by the peek sample after PEEK_WALK_TICKS ticks; it sits
        // before the wait check so the countdown keeps running during waits.
        if (peekWalkTicks > 0 && --peekWalkTicks == 0) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74370_x.func_151463_i(), false);
        }
        // Example: next(40) sets wait to 40, so 40 ticks return here and advance runs on the 41st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is written with its stack trace and ends the run at once
        // instead of leaving the watchdog to do it.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) report.add("    at " + frame);
            finish();
        }
    }

    private void advance() {
        // From step 3 on, any open screen is closed whenever a step runs, so none stays over the
        // measured views.
        if (step >= 3 && mc.field_71462_r != null) mc.func_147108_a(null);

        switch (step) {
            case 0:
                // menuTicks only grows while the main menu is shown, so the world is created on
                // the 40th run of this step with the menu up.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    // The difficulty is a game option, so it is saved here and restored in finish.
                    savedDifficulty = mc.field_71474_y.field_74318_M;
                    mc.field_71474_y.field_74318_M = EnumDifficulty.PEACEFUL;
                    // Fixed seed 4747 in creative mode, so every run builds the hall on the same
                    // terrain.
                    mc.func_71371_a("btbhangingstress", "btbhangingstress", new WorldSettings(
                            4747L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                return;
            case 1:
                // Returns each tick until the world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                // Sent as the player's commands: no mob spawning, a fixed time of day and clear
                // weather keep lighting and entity counts steady between samples.
                for (String command : new String[]{
                        "/gamerule doMobSpawning false",
                        "/gamerule doDaylightCycle false",
                        "/time set 6000",
                        "/weather clear"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                next(40);
                return;
            case 2:
                // build runs on the server thread; step 3 polls serverDone for its end.
                onServer(this::build);
                next(5);
                return;
            case 3:
                // Proceeds on completion or on failure; the check below then fails if counts fall
                // short.
                if (!serverDone && serverFailure == null) return;
                serverDone = false;
                // Tolerances: at least 290 item frames, exactly 100 photo frames, at least 40
                // paintings, all 36 canvases and at least 15 floor frames.
                check("the hall was built: " + FRAME_COLUMNS * FRAME_ROWS + " frames, "
                                + PHOTOS + " photo frames, " + PAINTING_COLUMNS * PAINTING_ROWS + " paintings, "
                                + CANVAS_COLUMNS * CANVAS_ROWS + " canvases, " + FLOOR_FRAMES + " floor frames",
                        framesSpawned >= FRAME_COLUMNS * FRAME_ROWS - 10
                                && photoFramesSpawned == PHOTOS
                                && paintingsSpawned >= PAINTING_COLUMNS * PAINTING_ROWS - 8
                                && canvasesSpawned == canvasIds.length
                                && floorFramesSpawned >= FLOOR_FRAMES - 5,
                        framesSpawned + " / " + photoFramesSpawned + " / " + paintingsSpawned + " / "
                                + canvasesSpawned + " / " + floorFramesSpawned);
                // Face the canvas wall while its textures load.
                face(90F, -12F);
                next(1);
                return;
            case 4: {
                // Returns each tick until all 36 canvas textures are loaded or 800 ticks (40
                // seconds) have passed.
                int[] canvases = ClientCanvasManager.countsForTest();
                if (canvases[1] < canvasIds.length && ++loadWaited < 40 * 20) return;
                canvasCountsAtStart = canvases;
                report.add("  canvas textures loaded: " + canvases[1] + " after " + loadWaited + " ticks");
                // Reset so step 5 reports its own waiting time.
                loadWaited = 0;
                // Yaw 0 is the photo wall, the view the photo wait in step 5 runs under.
                face(0F, -4F);
                next(1);
                return;
            }
            case 5: {
                int photos = loadedPhotos();
                // Up to 5 missing photos are tolerated, with the same 800-tick cap.
                if (photos < PHOTOS - 5 && ++loadWaited < 40 * 20) return;
                loadedPhotosAtStart = photos;
                check("the photos and the canvas textures loaded",
                        photos >= PHOTOS - 5 && canvasCountsAtStart[1] >= canvasIds.length,
                        photos + " photos after " + loadWaited + " ticks, "
                                + canvasCountsAtStart[1] + " canvas textures");
                // The plan starts at its first sample in phase 0.
                planIndex = 0;
                planPhase = 0;
                next(1);
                return;
            }
            case PLAN_STEP:
                // runPlan calls next itself after the last sample, moving on to ROAM_STEP.
                runPlan();
                return;
            case ROAM_STEP:
                // One block above gy at px + 500, held for 120 ticks before the return.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d", px + AWAY, gy + 1, pz));
                next(6 * 20);
                return;
            case COME_STEP:
                // Back to the build position, with 140 ticks for the hall to return before the
                // server is sampled.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d", px, gy, pz));
                next(7 * 20);
                return;
            case 9:
                // sampleServer sets serverDone whether it succeeds or not, and step 10 waits for
                // that.
                onServer(this::sampleServer);
                next(5);
                return;
            case 10: {
                // Unlike step 3 this ignores serverFailure, since sampleServer always sets
                // serverDone.
                if (!serverDone) return;
                serverDone = false;
                // usedHeap asks for a collection before reading, so each cycle's figure is taken
                // the same way.
                heapSeries[cycle] = usedHeap();
                textureSeries[cycle] = textureCount();
                int[] counts = clientCounts();
                clientEntitySeries[cycle] = counts[0];
                serverEntitySeries[cycle] = serverEntities;
                photoTextureSeries[cycle] = ClientPhotoManager.textureCountForTest();
                canvasTextureSeries[cycle] = ClientCanvasManager.countsForTest()[1];
                leakLines.add(String.format(Locale.ROOT,
                        "  cycle %d: heap %d MB, textures %d, photo textures %d, canvas textures %d, entities here %d "
                                + "(frames %d, photos %d, paintings %d, canvases %d), server entities %d, %s",
                        cycle + 1, heapSeries[cycle] / (1024 * 1024), textureSeries[cycle],
                        photoTextureSeries[cycle], canvasTextureSeries[cycle], counts[0],
                        counts[1], counts[2], counts[3], counts[4], serverEntities, serverTick));
                // Cycles 0 to 5 each go roam, come, sample, record; the step is set straight back
                // to ROAM_STEP because next can only move forward.
                if (++cycle < CYCLES) {
                    step = ROAM_STEP;
                    wait = 1;
                } else {
                    // After the sixth record, step 11 runs the checks.
                    next(1);
                }
                return;
            }
            case 11:
                checks();
                next(1);
                return;
            default:
                finish();
        }
    }

    /**
     * Only records the angles; onClientTick applies them on the ticks that follow.
     */
    private void face(float yaw, float pitch) {
        holdYaw = yaw;
        holdPitch = pitch;
    }

    /** One thing to profile: which wall is facing the camera and what to do to
     *  the world before measuring it. */
    private static final class Sample {
        final String label;
        final float yaw;
        final float pitch;
        /**
         * Simple class name handed to RenderStats to choose the kind whose drawn, time and hidden
         * figures are read back.
         */
        final String entityClass;
        /**
         * One of the action constants, read by runPlan before and after the measurement.
         */
        final int action;

        Sample(String label, float yaw, float pitch, String entityClass, int action) {
            this.label = label;
            this.yaw = yaw;
            this.pitch = pitch;
            this.entityClass = entityClass;
            this.action = action;
        }
    }

    /**
     * Hidden-per-frame figure for each sample from RenderStats.lastCulledForTest, read alongside
     * samples.
     */
    private final double[] culled = new double[PLAN.length];

    /** Runs the plan one sample at a time: change the world and settle, measure,
     *  then take a screenshot and read the results. */
    private void runPlan() {
        // Past the last sample: turn back to the photo wall, reset the cycle count and go to
        // ROAM_STEP.
        if (planIndex >= PLAN.length) {
            face(0F, -4F);
            cycle = 0;
            next(1);
            return;
        }
        final Sample sample = PLAN[planIndex];
        // Three phases spread over ticks: 0 prepares and settles, 1 starts recording, 2 polls
        // until done and reads the results.
        switch (planPhase) {
            case 0:
                switch (sample.action) {
                    // Server edits are queued here and not awaited; the 30-tick wait at the end of
                    // this phase is the only time given for them to reach the client.
                    case EMPTY_NEAR_FRAMES: onServer(this::emptyNearFrames); break;
                    case CURTAIN_WITH_WINDOW: onServer(() -> curtain(true)); break;
                    case CLOSE_WINDOW: onServer(() -> curtain(false)); break;
                    case BREAK_ONE_BLOCK: onServer(this::breakOneCurtainBlock); break;
                    case PEEK:
                        // Close the curtain again and step toward its edge
                        // before walking out past it.
                        onServer(() -> curtain(false));
                        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d",
                                px + 13, gy, pz));
                        break;
                    case REMOVE_CURTAIN: onServer(this::removeCurtain); break;
                    case GO_BEHIND:
                        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d",
                                px + 40, gy, pz));
                        break;
                    case COME_BACK:
                        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d",
                                px, gy, pz));
                        break;
                    case LIGHT_CANVASES: {
                        // The list stats are read before the glowstone goes in, so the checks can
                        // count the recompilations it alone caused.
                        canvasListsBefore = CanvasLists.statsForTest();
                        onServer(this::lightCanvases);
                        break;
                    }
                    default:
                        break;
                }
                // The view is set with the action so both share the same settling wait.
                face(sample.yaw, sample.pitch);
                planPhase = 1;
                wait = 30;
                return;
            case 1: {
                // The lines RenderStats produces arrive through this callback and go into the
                // report under the sample's label.
                RenderStats.begin(5, lines -> {
                    report.add("  --- " + sample.label + " ---");
                    for (String line : lines) report.add("  " + line);
                });
                // The walk starts together with recording, so onRenderTick judges the whole walk.
                if (sample.action == PEEK) {
                    peeking = true;
                    peekWalkTicks = PEEK_WALK_TICKS;
                    KeyBinding.func_74510_a(mc.field_71474_y.field_74370_x.func_151463_i(), true);
                }
                planPhase = 2;
                return;
            }
            default:
                // Phase 2 repeats each tick until RenderStats has finished.
                if (RenderStats.isRunning()) return;
                samples[planIndex] = RenderStats.lastForTest(sample.entityClass);
                culled[planIndex] = RenderStats.lastCulledForTest(sample.entityClass);
                // Names follow plan order: sample index 0 gives hs01.png and index 14 gives
                // hs15.png.
                shot(String.format(Locale.ROOT, "hs%02d", planIndex + 1));
                switch (sample.action) {
                    // The reveal latency is read right after the sample that broke the block; if
                    // it is never read the value stays -2 and the latency check fails.
                    case BREAK_ONE_BLOCK: breakLatency = HangingCulling.revealLatencyForTest(); break;
                    case PEEK: {
                        // Stops the per-frame judging and releases the key in case the countdown
                        // has not yet reached zero.
                        peeking = false;
                        KeyBinding.func_74510_a(mc.field_71474_y.field_74370_x.func_151463_i(), false);
                        report.add(String.format(Locale.ROOT,
                                "  peek: %d frames judged, %d frame-pictures in view and drawn, %d in view "
                                        + "(%d%% or more) yet hidden (worst %.0f%%), %d slivers under %d%% hidden "
                                        + "(worst %.0f%%), camera now x %.2f",
                                peekFrames, peekRevealed, peekLate, (int) (LATE_FRACTION * 100), peekWorstLate * 100,
                                peekSlivers, (int) (LATE_FRACTION * 100), peekWorstSliver * 100,
                                mc.field_71439_g.field_70165_t - px));
                        if (peekFirstLate != null) report.add("  first late: " + peekFirstLate);
                        // Returns to the build position, with 20 ticks of wait before the next
                        // sample's phase 0.
                        mc.field_71439_g.func_71165_d(String.format(Locale.ROOT, "/tp %d %d %d", px, gy, pz));
                        wait = 20;
                        break;
                    }
                    case REMOVE_CURTAIN: removeLatency = HangingCulling.revealLatencyForTest(); break;
                    case LIGHT_CANVASES: canvasListsAfter = CanvasLists.statsForTest(); break;
                    default: break;
                }
                // The next run of runPlan starts the next sample at phase 0.
                planPhase = 0;
                planIndex++;
                return;
        }
    }

    // Walk-past sampling: every frame picture of the photo wall in view, its
    // true visible area measured 8x8 against the blocks, and whether the test
    // hid it this frame.
    private volatile boolean peeking;
    /**
     * Ticks left before the walk key is released; zero when no walk is running.
     */
    private int peekWalkTicks;
    /**
     * Rendered frames in which at least one photo-wall picture was in view.
     */
    private int peekFrames;
    /**
     * Pictures in view, at least partly visible, that were drawn.
     */
    private int peekRevealed;
    /**
     * Pictures hidden while at least LATE_FRACTION of their area was visible.
     */
    private int peekLate;
    /**
     * Pictures hidden while partly visible but under LATE_FRACTION.
     */
    private int peekSlivers;
    private double peekWorstLate;
    private double peekWorstSliver;
    /**
     * One formatted line of culling state for the first late picture, null until there is one.
     */
    private String peekFirstLate;

    /** Fraction of one picture's area with a clear straight line from the eye. */
    private double visibleFraction(EntityItemFrame frame, double[] cam) {
        // half spreads the 8x8 grid each way from the frame's position.
        double half = frame.func_82329_d() / 32D;
        int seen = 0;
        for (int a = 0; a < 8; a++) {
            // Grid points are cell centres: a = 0 gives -7/8 of half and a = 7 gives +7/8.
            double ou = -half + half * (2 * a + 1) / 8.0;
            for (int b = 0; b < 8; b++) {
                double ov = -half + half * (2 * b + 1) / 8.0;
                // A negative result from HangingCulling.hit counts the ray from the camera as
                // clear; each target point sits 0.1 below the frame's z.
                if (HangingCulling.hit(mc.field_71441_e, cam[0], cam[1], cam[2],
                        frame.field_70165_t + ou, frame.field_70163_u + ov,
                        frame.field_70161_v - 0.1) < 0) seen++;
            }
        }
        // Example: 16 clear rays out of 64 give 0.25.
        return seen / 64.0;
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // Works only during the peek walk, once per rendered frame at END.
        if (event.phase != TickEvent.Phase.END || !peeking || mc.field_71441_e == null) return;
        // The camera the test decides from, where the player's own walk puts it.
        double[] cam = HangingCulling.cameraForTest();
        boolean any = false;
        for (Object object : mc.field_71441_e.field_72996_f) {
            if (!(object instanceof EntityItemFrame)) continue;
            EntityItemFrame frame = (EntityItemFrame) object;
            // Keeps only photo-wall frames: direction 2, which build gave the photo frames, and
            // field_146062_d equal to pz + 22, the photo wall's z.
            if (frame.field_82332_a != 2 || frame.field_146062_d != pz + 22) continue;
            double dx = frame.field_70165_t - cam[0];
            double dz = frame.field_70161_v - cam[2];
            // The kept wedge spans 45 degrees each side: a frame 10 ahead in z passes up to 10 off
            // in x, so one at dx = 12 is skipped.
            if (dz <= 0.0 || Math.abs(dx) > dz) continue; // behind, seen on edge, or outside the view
            any = true;
            double fraction = visibleFraction(frame, cam);
            boolean hidden = HangingCulling.lastAnswerForTest(frame);
            if (fraction <= 0.0) {
                // Fully blocked: hiding it is right, nothing to judge.
                continue;
            }
            // A picture in view and drawn counts as revealed whatever its fraction.
            if (!hidden) {
                peekRevealed++;
                continue;
            }
            // Example: a hidden picture 50% visible is late; one 25% visible is a sliver.
            if (fraction >= LATE_FRACTION) {
                peekLate++;
                peekWorstLate = Math.max(peekWorstLate, fraction);
                if (peekFirstLate == null) {
                    // The test's own decision data for the first late picture.
                    double[] state = HangingCulling.stateForTest(frame);
                    // Positions print relative to px, gy and pz; zeros print when stateForTest
                    // returns null.
                    peekFirstLate = String.format(Locale.ROOT,
                            "frame at x %+d, %.0f%% in view, camera %+.3f %.3f %+.3f; "
                                    + "last check camera %+.3f %.3f %+.3f, allowed %.3f, %.0f ticks ago; fresh answer %.3f",
                            frame.field_146063_b - px, fraction * 100,
                            cam[0] - px, cam[1] - gy, cam[2] - pz,
                            state == null ? 0 : state[1] - px, state == null ? 0 : state[2] - gy,
                            state == null ? 0 : state[3] - pz,
                            state == null ? 0 : state[4], state == null ? 0 : state[5],
                            HangingCulling.freshAnswerForTest(frame));
                }
            } else {
                peekSlivers++;
                peekWorstSliver = Math.max(peekWorstSliver, fraction);
            }
        }
        // Counts rendered frames, not pictures.
        if (any) peekFrames++;
    }

    private void shot(String name) {
        // Saved in the game directory at the window's size.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("  screenshot " + name);
    }

    private int planIndex;
    private int planPhase;
    /**
     * -2 until runPlan reads HangingCulling.revealLatencyForTest after the matching sample; the
     * checks accept 0 or 1.
     */
    private int breakLatency = -2;
    private int removeLatency = -2;

    private EntityPlayerMP player() {
        // The first player on the server's list serves as the test player for every server task.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private void build() {
        try {
            EntityPlayerMP player = player();
            WorldServer w = (WorldServer) player.field_70170_p;
            // The player's block position anchors every wall, frame and teleport built below.
            px = MathHelper.func_76128_c(player.field_70165_t);
            pz = MathHelper.func_76128_c(player.field_70161_v);
            gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
            // Each inventory slot in the array is cleared before building.
            for (int i = 0; i < player.field_71071_by.field_70462_a.length; i++) {
                player.field_71071_by.func_70299_a(i, null);
            }
            // The item frame wall, on stone.
            int wallA = pz - 22;
            // Stone 34 wide and 13 high at z = pz - 22, one block wider each side than the 30
            // frame columns from px - 15 to px + 14.
            for (int x = px - 17; x <= px + 16; x++) {
                for (int y = gy + 1; y <= gy + 13; y++) w.func_147465_d(x, y, wallA, Blocks.field_150348_b, 0, 2);
            }
            ItemStack[] items = {new ItemStack(Blocks.field_150348_b), new ItemStack(Items.field_151042_j),
                    new ItemStack(Items.field_151048_u), new ItemStack(Blocks.field_150349_c),
                    new ItemStack(Items.field_151034_e), new ItemStack(Items.field_151031_f)};
            int spawned = 0;
            for (int row = 0; row < FRAME_ROWS; row++) {
                for (int column = 0; column < FRAME_COLUMNS; column++) {
                    // Rows run from gy + 2 to gy + 11, all in front of the stone; direction 0 for
                    // this wall.
                    EntityItemFrame frame = new EntityItemFrame(w, px - 15 + column, gy + 2 + row, wallA, 0);
                    // Only frames for which func_70518_d returns true get an item and are spawned;
                    // the rest are dropped silently and show up in the lower count.
                    if (frame.func_70518_d()) {
                        // The six stacks cycle by running index, so neighbouring frames show
                        // different items.
                        frame.func_82334_a(items[(row * FRAME_COLUMNS + column) % items.length].func_77946_l());
                        // Rotation steps 0 to 7 across the columns.
                        frame.func_82336_g(column % 8);
                        w.func_72838_d(frame);
                        spawned++;
                    }
                }
            }
            framesSpawned = spawned;
            try {
                // Waits up to 60 seconds for the painter; photos still null afterwards are not
                // stored.
                painter.join(60000);
            } catch (InterruptedException ignored) {
                // The interrupt flag is set again instead of being dropped.
                Thread.currentThread().interrupt();
            }
            int stored = 0;
            for (int i = 0; i < PHOTOS; i++) {
                // Consecutive ids from a fixed base, so loadedPhotos on the client checks the same
                // ids.
                photoIds[i] = 1785331712L + i;
                if (photoPngs[i] != null && ServerPhotoManager.storeForTest(photoIds[i], photoPngs[i])) stored++;
            }
            serverLines.add("photos stored on the server: " + stored + " of " + PHOTOS);
            int wallB = pz + 22;
            // Stone at z = pz + 22 from px - 14 to px + 14 and gy + 1 to gy + 7, behind the 25
            // columns px - 12 to px + 12 and rows gy + 2 to gy + 5.
            for (int x = px - 14; x <= px + 14; x++) {
                for (int y = gy + 1; y <= gy + 7; y++) w.func_147465_d(x, y, wallB, Blocks.field_150348_b, 0, 2);
            }
            spawned = 0;
            for (int i = 0; i < PHOTOS; i++) {
                ItemStack photo = new ItemStack(ModItems.PHOTO_ITEM);
                NBTTagCompound tag = new NBTTagCompound();
                // The PhotoID tag ties the item to the image stored under the same id.
                tag.func_74772_a("PhotoID", photoIds[i]);
                photo.func_77982_d(tag);
                EntityItemFrame frame = new EntityItemFrame(w, px - 12 + i % PHOTO_COLUMNS, gy + 2 + i / PHOTO_COLUMNS, wallB, 2);
                if (frame.func_70518_d()) {
                    frame.func_82334_a(photo);
                    // Rotations 0, 2, 4 and 6 in turn.
                    frame.func_82336_g((i % 4) * 2);
                    w.func_72838_d(frame);
                    spawned++;
                }
            }
            photoFramesSpawned = spawned;
            // The paintings, along their own wall, tallied by area.
            int wallC = px + 35;
            // The wall at x = px + 35 runs 55 blocks in z and 22 high, covering slots up to z = pz
            // + 22 and y = gy + 14.
            for (int z = pz - 27; z <= pz + 27; z++) {
                for (int y = gy + 1; y <= gy + 22; y++) w.func_147465_d(wallC, y, z, Blocks.field_150348_b, 0, 2);
            }
            spawned = 0;
            // Buckets: 1, 2, 4-6, 8-12 and 16 blocks.
            int[] sizes = new int[6];
            for (int row = 0; row < PAINTING_ROWS; row++) {
                for (int column = 0; column < PAINTING_COLUMNS; column++) {
                    // Example: row 1, column 3 targets y = gy + 6 and z = pz - 10; direction 1 for
                    // this wall.
                    EntityPainting painting = new EntityPainting(w, wallC, gy + 2 + row * 4, pz - 22 + column * 4, 1);
                    if (painting.func_70518_d()) {
                        w.func_72838_d(painting);
                        spawned++;
                        // Area in blocks from the art's pixel size at 16 pixels per block.
                        int blocks = (painting.field_70522_e.field_75703_B / 16)
                                * (painting.field_70522_e.field_75704_C / 16);
                        // Bucket index: 16 goes to 5, 8 to 12 to 4, 4 to 6 to 3, anything else to
                        // its own area, so a 2 by 1 painting lands in sizes[2].
                        sizes[Math.min(5, blocks == 16 ? 5 : blocks >= 8 ? 4 : blocks >= 4 ? 3 : blocks)]++;
                    }
                }
            }
            paintingsSpawned = spawned;
            serverLines.add("paintings by area: 1 block " + sizes[1] + ", 2 blocks " + sizes[2]
                    + ", 4-6 blocks " + sizes[3] + ", 8-12 blocks " + sizes[4] + ", 16 blocks " + sizes[5]);
            // The canvases, each with its own bottom colour and ten random
            // strokes painted by a phantom player.
            int wallD = px - 35;
            // Stone at x = px - 35 from z = pz - 23 to pz + 21 and up to gy + 20.
            for (int z = pz - 23; z <= pz + 21; z++) {
                for (int y = gy + 1; y <= gy + 20; y++) w.func_147465_d(wallD, y, z, Blocks.field_150348_b, 0, 2);
            }
            spawned = 0;
            // Fixed seed 11, so the strokes come out the same on every run.
            Random random = new Random(11L);
            for (int row = 0; row < CANVAS_ROWS; row++) {
                for (int column = 0; column < CANVAS_COLUMNS; column++) {
                    int index = row * CANVAS_COLUMNS + column;
                    // Columns 0 to 8 place canvases from z = pz - 18 to pz + 14 in steps of 4;
                    // rows sit at gy + 2 to gy + 14.
                    EntityCanvas canvas = new EntityCanvas(w, wallD, gy + 2 + row * 4, pz - 18 + column * 4, 3, 4, 4);
                    // The id is taken before the placement check, so a canvas that does not fit
                    // still uses one up.
                    canvas.setCanvasId(ServerCanvasManager.newCanvasId());
                    canvas.setOwner(player.func_110124_au(), player.func_70005_c_());
                    canvas.setBottomColor(CanvasColors.dye(index % 16));
                    canvas.setPaletteMask(CanvasColors.with(CanvasColors.with(0, 1), 4));
                    canvas.setLocked(false);
                    // A canvas that does not fit is logged and skipped, leaving its canvasIds
                    // entry at zero.
                    if (!canvas.func_70518_d()) {
                        serverLines.add("canvas " + index + " does not fit");
                        continue;
                    }
                    w.func_72838_d(canvas);
                    canvasIds[index] = canvas.canvasId();
                    spawned++;
                    // Ten strokes per canvas: a random start, then 16 points, each moved by -40 to
                    // 40 on both axes and clamped to 0..511.
                    for (int s = 0; s < 10; s++) {
                        CanvasOp op = new CanvasOp();
                        op.reset(0, CanvasColors.dye(random.nextInt(16)), 32, 255);
                        op.begin = true;
                        op.end = true;
                        int x = random.nextInt(512), y = random.nextInt(512);
                        for (int p = 0; p < 16; p++) {
                            op.addPoint(x, y);
                            x = Math.max(0, Math.min(511, x + random.nextInt(81) - 40));
                            y = Math.max(0, Math.min(511, y + random.nextInt(81) - 40));
                        }
                        ServerCanvasManager.paintAsForTest(PHANTOM, PHANTOM_ENTITY_ID, canvas, op);
                    }
                    // The phantom painter leaves each canvas after its strokes.
                    ServerCanvasManager.leaveAsForTest(PHANTOM, canvas.canvasId());
                }
            }
            canvasesSpawned = spawned;
            // All canvas data is saved once every canvas is painted.
            ServerCanvasManager.saveAllForTest();
            // A short wall four blocks from the player, for the near frames.
            int wallE = px + 4;
            // x = px + 4, z from pz - 3 to pz + 3, y gy + 7 to gy + 12; the frames go at gy + 8 to
            // gy + 11 and z pz - 2 to pz + 2.
            for (int z = pz - 3; z <= pz + 3; z++) {
                for (int y = gy + 7; y <= gy + 12; y++) w.func_147465_d(wallE, y, z, Blocks.field_150348_b, 0, 2);
            }
            // The near frames, with items.
            spawned = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 5; col++) {
                    EntityItemFrame frame = new EntityItemFrame(w, wallE, gy + 8 + row, pz - 2 + col, 1);
                    if (frame.func_70518_d()) {
                        // Even positions get stone, odd ones the other item.
                        frame.func_82334_a((row * 5 + col) % 2 == 0
                                ? new ItemStack(Blocks.field_150348_b) : new ItemStack(Items.field_151034_e));
                        w.func_72838_d(frame);
                        spawned++;
                    }
                }
            }
            nearFramesSpawned = spawned;
            // Twenty frames on the floor, placed through the real item use on
            // the top face of the ground, then given their items.
            spawned = 0;
            for (int i = 0; i < FLOOR_FRAMES; i++) {
                // A 5 by 4 grid from x = px - 2 to px + 2 and z = pz + 1 to pz + 4.
                int x = px - 2 + i % 5;
                int z = pz + 1 + i / 5;
                // Each round puts a fresh frame item in slot 0 and selects it before the use.
                player.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151160_bD)); // an empty item frame
                player.field_71071_by.field_70461_c = 0;
                // Uses the item on the block at gy - 1, on its top face.
                player.field_71134_c.func_73078_a(player, w, player.field_71071_by.func_70301_a(0),
                        x, gy - 1, z, net.minecraftforge.common.util.ForgeDirection.UP.ordinal(), 0.5F, 1F, 0.5F);
            }
            // Every floor frame found in the world gets an item, alternating by count, and that
            // count is the floorFramesSpawned figure.
            for (Object object : w.field_72996_f) {
                if (object instanceof EntityItemFrame) {
                    EntityItemFrame frame = (EntityItemFrame) object;
                    if (!HangingDirections.isFloor(frame.field_82332_a)) continue;
                    frame.func_82334_a(spawned % 2 == 0
                            ? new ItemStack(Blocks.field_150348_b) : new ItemStack(Items.field_151034_e));
                    spawned++;
                }
            }
            floorFramesSpawned = spawned;
            // Slot 0 is emptied again after the placements.
            player.field_71071_by.func_70299_a(0, null);
            serverLines.add("built: " + framesSpawned + " frames, " + photoFramesSpawned + " photo frames, "
                    + paintingsSpawned + " paintings, " + canvasesSpawned + " canvases, "
                    + floorFramesSpawned + " floor frames; " + ServerCanvasManager.statsForTest()
                    + "; " + ServerPhotoManager.statsForTest());
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
            for (StackTraceElement frame : t.getStackTrace()) serverLines.add("    at " + frame);
        }
        // Set after the try, so step 3 proceeds even when the build threw.
        serverDone = true;
    }

    /** A stone curtain between the player and the photo wall, optionally with a
     *  one-block window in front of the player. */
    private void curtain(boolean window) {
        // Like the other world edits here, this only records a failure; runPlan does not wait on
        // it.
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            for (int x = px - 16; x <= px + 16; x++) {
                for (int y = gy; y <= gy + 8; y++) {
                    // The one open block is at x = px, y = gy + 1, straight ahead at z = pz + 6.
                    boolean hole = window && x == px && y == gy + 1;
                    w.func_147465_d(x, y, pz + 6, hole ? Blocks.field_150350_a : Blocks.field_150348_b, 0, 3);
                }
            }
            serverLines.add("curtain " + (window ? "with a window" : "solid"));
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    private void removeCurtain() {
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            for (int x = px - 16; x <= px + 16; x++) {
                for (int y = gy; y <= gy + 8; y++) w.func_147465_d(x, y, pz + 6, Blocks.field_150350_a, 0, 3);
            }
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    private int[] canvasListsBefore = new int[3];
    private int[] canvasListsAfter = new int[3];

    /** Three glowstone blocks on the ground in front of the canvas wall. */
    private void lightCanvases() {
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            // z = pz - 12, pz and pz + 12: three blocks at x = px - 34, one block in front of the
            // canvas wall.
            for (int z = pz - 12; z <= pz + 12; z += 12) {
                w.func_147465_d(px - 34, gy, z, Blocks.field_150426_aN, 0, 3);
            }
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    /** One curtain block, the one in front of the player, goes while the camera
     *  is watching. */
    private void breakOneCurtainBlock() {
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            // The window position of curtain(true), closed by the solid curtain in the sample
            // before this one.
            w.func_147465_d(px, gy + 1, pz + 6, Blocks.field_150350_a, 0, 3);
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    private void emptyNearFrames() {
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            int emptied = 0;
            for (Object object : w.field_72996_f) {
                if (object instanceof EntityItemFrame) {
                    EntityItemFrame frame = (EntityItemFrame) object;
                    // Floor frames and the frames at x = px + 4 are emptied together, so the floor
                    // frames' emptied sample, which follows in the plan, needs no action of its
                    // own.
                    if (HangingDirections.isFloor(frame.field_82332_a) || frame.field_146063_b == px + 4) {
                        frame.func_82334_a(null);
                        emptied++;
                    }
                }
            }
            serverLines.add("emptied " + emptied + " near frames");
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
    }

    private void sampleServer() {
        try {
            WorldServer w = (WorldServer) player().field_70170_p;
            serverEntities = w.field_72996_f.size();
            // A ring of recent tick times with its current position; the loop reads each slot
            // once, newest first. Example with length 100 and at = 3: slots 2, 1, 0, 99, down to
            // 3.
            long[] times = MinecraftServer.func_71276_C().field_71311_j;
            int at = MinecraftServer.func_71276_C().func_71259_af();
            long sum = 0, max = 0;
            for (int i = 1; i <= times.length; i++) {
                long t = times[Math.floorMod(at - i, times.length)];
                sum += t;
                max = Math.max(max, t);
            }
            // Divided by 1e6 to print as milliseconds; tickAvg parses the avg value back out of
            // this string.
            serverTick = String.format(Locale.ROOT, "server tick avg %.1f ms, max %.1f ms",
                    (double) sum / times.length / 1e6, max / 1e6);
        } catch (Throwable t) {
            serverFailure = String.valueOf(t);
        }
        serverDone = true;
    }

    private void paintPhotos() {
        for (int i = 0; i < PHOTOS; i++) {
            try {
                // Each photo is 512 square RGB with hue i / 100, so all 100 differ, darkened by (x
                // + y) / 4, which reaches 255 at the far corner.
                BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
                int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                int base = Color.HSBtoRGB(i / 100F, 0.7F, 0.9F);
                for (int y = 0; y < 512; y++) {
                    for (int x = 0; x < 512; x++) {
                        int shade = (x + y) / 4;
                        // Each channel has shade subtracted, floored at 0.
                        int r = Math.max(0, ((base >> 16) & 255) - shade);
                        int g = Math.max(0, ((base >> 8) & 255) - shade);
                        int b = Math.max(0, (base & 255) - shade);
                        pixels[y * 512 + x] = (r << 16) | (g << 8) | b;
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
                // Keeps ImageIO from using a disk cache while encoding into memory.
                ImageIO.setUseCache(false);
                ImageIO.write(image, "png", out);
                photoPngs[i] = out.toByteArray();
            } catch (IOException e) {
                serverLines.add("could not paint photo " + i + ": " + e);
            }
        }
    }

    // The samples, in the order they run.
    private static final Sample[] PLAN = {
        new Sample("wall of 300 item frames", 180F, -12F, "EntityItemFrame", NOTHING),
        new Sample("wall of 100 photo frames", 0F, -4F, "EntityItemFrame", NOTHING),
        new Sample("wall of 48 paintings", -90F, -12F, "EntityPainting", NOTHING),
        new Sample("wall of 36 canvases", 90F, -12F, "EntityCanvas", LIGHT_CANVASES),
        new Sample("20 frames on the floor, with items", 0F, 55F, "EntityItemFrame", NOTHING),
        new Sample("20 wall frames four blocks away, with items", -90F, -62F, "EntityItemFrame", NOTHING),
        new Sample("the same 20 wall frames, emptied", -90F, -62F, "EntityItemFrame", EMPTY_NEAR_FRAMES),
        new Sample("the 20 floor frames, emptied", 0F, 55F, "EntityItemFrame", NOTHING),
        new Sample("the photo wall behind a stone curtain with a one-block window", 0F, -4F,
                "EntityItemFrame", CURTAIN_WITH_WINDOW),
        new Sample("the photo wall behind a solid stone curtain", 0F, -4F, "EntityItemFrame", CLOSE_WINDOW),
        new Sample("the photo wall after one curtain block is broken", 0F, -4F, "EntityItemFrame", BREAK_ONE_BLOCK),
        new Sample("the photo wall while walking out past the curtain's edge", 0F, -4F, "EntityItemFrame", PEEK),
        new Sample("the photo wall after the curtain is taken down", 0F, -4F, "EntityItemFrame", REMOVE_CURTAIN),
        new Sample("the 48 paintings from behind their wall", 90F, -12F, "EntityPainting", GO_BEHIND),
        new Sample("the 48 paintings from the front again", -90F, -12F, "EntityPainting", COME_BACK)
};

    private void checks() {
        for (String line : leakLines) report.add(line);
        StringBuilder byKind = new StringBuilder("  render by kind (drawn/frame, ms/frame, us each, hidden/frame):");
        for (int i = 0; i < PLAN.length; i++) {
            // A missing sample reports as zeros.
            double[] draw = samples[i] == null ? new double[2] : samples[i];
            byKind.append(String.format(Locale.ROOT, " %s %.0f %.2f %.1f %.0f;",
                    PLAN[i].label, draw[0], draw[1], draw[0] > 0 ? draw[1] * 1000.0 / draw[0] : 0,
                    culled[i]));
        }
        long[] culling = HangingCulling.statsForTest();
        report.add("  hiding checks: " + culling[0] + " ray sets, " + culling[1] + " answered hidden, "
                + culling[2] + " opaque block changes noted");
        report.add(byKind.toString());
        report.add("  canvas lists: " + canvasListsAfter[0] + " canvases hold lists, "
                + canvasListsAfter[1] + " compilations, " + canvasListsAfter[2]
                + " of them after a light change ("
                + (canvasListsAfter[2] - canvasListsBefore[2]) + " for the glowstone)");
        report.add("  item frame body lists compiled: " + FrameBodyLists.compiledForTest()
                + " (at most 8: two variants, four quarter turns)"
                + (DisplayLists.underAngelica()
                        ? ", through Angelica's state manager" : ", plain GL"));
        // Nulls become zero pairs so the checks below read them directly; a sample that never
        // finished then fails its check.
        for (int i = 0; i < PLAN.length; i++) if (samples[i] == null) samples[i] = new double[2];
        // Thresholds leave room for placement failures: 250 of 300 item frames, 90 of 100 photos,
        // 35 of 36 canvases.
        check("the wall of " + FRAME_COLUMNS * FRAME_ROWS + " item frames is drawn whole and under 20 ms a frame",
                samples[0][0] >= FRAME_COLUMNS * FRAME_ROWS - 50 && samples[0][1] < 20.0,
                String.format(Locale.ROOT, "%.0f drawn, %.2f ms", samples[0][0], samples[0][1]));
        check("the wall of " + PHOTOS + " photo frames is drawn whole and under 8 ms a frame",
                samples[1][0] >= PHOTOS - 10 && samples[1][1] < 8.0,
                String.format(Locale.ROOT, "%.0f drawn, %.2f ms", samples[1][0], samples[1][1]));
        check("the wall of paintings is drawn whole and under 8 ms a frame",
                samples[2][0] >= Math.min(PAINTING_COLUMNS * PAINTING_ROWS - 8, paintingsSpawned)
                        && samples[2][1] < 8.0,
                String.format(Locale.ROOT, "%.0f drawn, %.2f ms", samples[2][0], samples[2][1]));
        check("the wall of " + CANVAS_COLUMNS * CANVAS_ROWS + " canvases is drawn whole and under 8 ms a frame",
                samples[3][0] >= CANVAS_COLUMNS * CANVAS_ROWS - 1 && samples[3][1] < 8.0,
                String.format(Locale.ROOT, "%.0f drawn, %.2f ms", samples[3][0], samples[3][1]));
        // When DisplayLists reports the alternate drawing path, canvases draw without lists, so
        // this check is reported as skipped.
        if (DisplayLists.underAngelica()) {
            report.add("SKIP the canvas lists' relighting: canvases draw without lists under Angelica");
        } else {
            // Only the difference across the glowstone sample counts, and it must be between 1 and
            // 36.
            check("glowstone placed under the canvas wall recompiles the lists of the canvases it lights, and only those",
                    canvasListsAfter[0] >= CANVAS_COLUMNS * CANVAS_ROWS - 1
                            && canvasListsAfter[2] - canvasListsBefore[2] >= 1
                            && canvasListsAfter[2] - canvasListsBefore[2] <= CANVAS_COLUMNS * CANVAS_ROWS,
                    canvasListsAfter[0] + " canvases with lists, "
                            + (canvasListsAfter[2] - canvasListsBefore[2]) + " recompiled, "
                            + canvasListsAfter[1] + " compilations in all");
        }
        check("the frames on the floor are drawn", samples[4][0] >= 10,
                String.format(Locale.ROOT, "%.0f drawn, %.2f ms", samples[4][0], samples[4][1]));
        check("the near wall frames are drawn, with items and emptied, and the floor frames emptied",
                samples[5][0] >= 15 && samples[6][0] >= 15 && samples[7][0] >= 10,
                String.format(Locale.ROOT, "%.0f / %.0f / %.0f drawn; us each: floor %.1f, wall %.1f, wall empty %.1f, floor empty %.1f",
                        samples[5][0], samples[6][0], samples[7][0],
                        samples[4][0] > 0 ? samples[4][1] * 1000.0 / samples[4][0] : 0,
                        samples[5][0] > 0 ? samples[5][1] * 1000.0 / samples[5][0] : 0,
                        samples[6][0] > 0 ? samples[6][1] * 1000.0 / samples[6][0] : 0,
                        samples[7][0] > 0 ? samples[7][1] * 1000.0 / samples[7][0] : 0));
        // At least 60 hidden, with 1 to 70 drawn because the floor frames are counted with the
        // photos.
        check("a stone curtain with a one-block window hides most of the photo wall, not all of it",
                culled[8] >= 60 && samples[8][0] >= 1 && samples[8][0] <= 70,
                String.format(Locale.ROOT, "%.0f hidden, %.0f drawn (the floor frames in front are among them)",
                        culled[8], samples[8][0]));
        check("a solid stone curtain hides the whole photo wall",
                culled[9] >= PHOTOS && samples[9][0] <= 20,
                String.format(Locale.ROOT, "%.0f hidden, %.0f drawn", culled[9], samples[9][0]));
        // A latency of 0 or 1 frames passes; -2 means it was never read.
        check("a curtain block broken while watching shows the photos behind it the very next frame",
                breakLatency >= 0 && breakLatency <= 1 && samples[10][0] >= 1 && culled[10] >= 60,
                String.format(Locale.ROOT, "revealed %d frame(s) after the block went, %.0f hidden, %.0f drawn",
                        breakLatency, culled[10], samples[10][0]));
        // Needs at least one judged frame, at least one revealed picture and no late ones; slivers
        // do not fail it.
        check("walking out past the curtain's edge never leaves a photo in view undrawn",
                peekFrames > 0 && peekRevealed > 0 && peekLate == 0,
                String.format(Locale.ROOT,
                        "%d frames judged, %d revealed, %d late, %d slivers (worst %.0f%%)",
                        peekFrames, peekRevealed, peekLate, peekSlivers, peekWorstSliver * 100));
        check("the curtain taken down at once (a chunk refill) shows the whole photo wall the very next frame",
                removeLatency >= 0 && removeLatency <= 1 && samples[12][0] >= PHOTOS - 10 && culled[12] <= 2,
                String.format(Locale.ROOT, "revealed %d frame(s) after the refill, %.0f drawn, %.0f hidden",
                        removeLatency, samples[12][0], culled[12]));
        // Index 13 is the view from behind the painting wall: nothing drawn and at least 5 hidden.
        check("the paintings seen from behind their own wall are not drawn (five blocks away, only a few fit the view)",
                culled[13] >= 5
                        && samples[13][0] == 0,
                String.format(Locale.ROOT, "%.0f hidden, %.0f drawn", culled[13], samples[13][0]));
        check("the paintings are drawn again from the front", samples[14][0] >= PAINTING_COLUMNS * PAINTING_ROWS - 8
                        && culled[14] <= 2,
                String.format(Locale.ROOT, "%.0f drawn, %.0f hidden", samples[14][0], culled[14]));
        // Compare the last cycle with the second, so the first load's warm-up
        // does not count as growth.
        int first = 1, last = CYCLES - 1;
        // Each side allows a drift of 10 entities between the two cycles.
        check("the entities come back the same after every unload: here and on the server",
                Math.abs(clientEntitySeries[last] - clientEntitySeries[first]) <= 10
                        && Math.abs(serverEntitySeries[last] - serverEntitySeries[first]) <= 10,
                clientEntitySeries[first] + " -> " + clientEntitySeries[last] + " here, "
                        + serverEntitySeries[first] + " -> " + serverEntitySeries[last] + " on the server");
        check("the texture manager holds no more after six reloads than after one",
                textureSeries[last] - textureSeries[first] <= 10,
                textureSeries[first] + " -> " + textureSeries[last]);
        // Absolute limits on the last cycle: 256 photo textures and 132 canvas textures.
        check("the picture caches stay within their budgets",
                photoTextureSeries[last] <= 256 && canvasTextureSeries[last] <= 132,
                photoTextureSeries[last] + " photo textures, " + canvasTextureSeries[last] + " canvas textures");
        // With -XX:+DisableExplicitGC, System.gc() does nothing and the heap
        // numbers include garbage, so the heap check is skipped then.
        boolean gcOnDemand = !ManagementFactory.getRuntimeMXBean()
                .getInputArguments().contains("-XX:+DisableExplicitGC");
        // Growth from the second to the sixth cycle, held under 40 MB.
        long growth = heapSeries[last] - heapSeries[first];
        if (gcOnDemand) {
            check("the heap after a collection grows by less than 40 MB over five more reloads",
                    growth < 40L * 1024 * 1024,
                    String.format(Locale.ROOT, "%.0f MB", growth / (1024.0 * 1024.0)));
        } else {
            report.add(String.format(Locale.ROOT,
                    "SKIP the heap check: -XX:+DisableExplicitGC makes System.gc() a no-op here (%.0f MB, garbage included)",
                    growth / (1024.0 * 1024.0)));
        }
        // tickAvg returns 999 when the line is missing or cannot be parsed, which fails this
        // check.
        check("the server kept ticking under 15 ms with the hall loaded", serverTick != null && tickAvg() < 15.0, serverTick);
    }

    private double tickAvg() {
        if (serverTick == null) return 999;
        try {
            // Example: "server tick avg 3.2 ms, max 9.8 ms" yields the text between "avg " and the
            // first " ms", which is 3.2.
            return Double.parseDouble(serverTick.substring(serverTick.indexOf("avg ") + 4, serverTick.indexOf(" ms")));
        } catch (RuntimeException e) {
            return 999;
        }
    }

    private int loadedPhotos() {
        int count = 0;
        // Zero ids are skipped; build fills the ids.
        for (long id : photoIds) if (id != 0 && ClientPhotoManager.isTextureLoadedForTest(id)) count++;
        return count;
    }

    /** All entities in the client world, item frames, photo frames, paintings
     *  and canvases, in that order. */
    private int[] clientCounts() {
        int[] counts = new int[5];
        if (mc.field_71441_e == null) return counts;
        for (Object object : mc.field_71441_e.field_72996_f) {
            counts[0]++;
            if (object instanceof EntityItemFrame) {
                counts[1]++;
                ItemStack shown = ((EntityItemFrame) object).func_82335_i();
                if (shown != null && shown.func_77973_b() == ModItems.PHOTO_ITEM) counts[2]++;
            } else if (object instanceof EntityCanvas) {
                counts[4]++;
            } else if (object instanceof EntityPainting) {
                counts[3]++;
            }
        }
        return counts;
    }

    private int textureCount() {
        TextureManager textures = mc.func_110434_K();
        // -1 when the texture manager does not implement the counting interface.
        return textures instanceof ITextureManagerCacheAccess
                ? ((ITextureManagerCacheAccess) textures).btb$textureCount() : -1;
    }

    private static long usedHeap() {
        Runtime runtime = Runtime.getRuntime();
        System.gc();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static void onServer(Runnable task) {
        // The task's result comes back only through the fields it writes.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        // The detail goes in parentheses unless it is empty.
        report.add((ok ? "PASS " : "FAIL ") + what + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    private void next(int ticks) {
        // onClientTick counts the wait down before the new step runs.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Stops further ticks from doing anything.
        step = -1;
        holdYaw = null;
        if (savedDifficulty != null) mc.field_71474_y.field_74318_M = savedDifficulty;
        if (serverFailure != null) report.add("SERVER FAILURE: " + serverFailure);
        synchronized (serverLines) {
            for (String line : serverLines) report.add("  " + line);
        }
        // The tally goes first, above the lines in the order they were added.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (IOException ignored) {
        }
        // When the file cannot be deleted now, deletion is scheduled for JVM exit, so the test
        // does not start again on the next launch.
        if (!marker.delete()) marker.deleteOnExit();
        // Called last, after the report is written and the marker handled.
        mc.func_71400_g();
    }
}
