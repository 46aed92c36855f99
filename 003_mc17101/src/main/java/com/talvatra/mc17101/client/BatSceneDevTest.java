package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.BatBrainHolder;
import com.talvatra.mc17101.entity.bat.BatBrain;
import com.talvatra.mc17101.entity.bat.BatColonies;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemMonsterPlacer;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev test of bat colonies on the real client: it builds a row of cave hills in a fresh flat world,
 * runs their bats through a day, a night flight, a rained-out flight and two chunk reloads, takes
 * screenshots and writes a pass/fail report to the game directory.
 *
 * It runs only when the marker file exists in the game directory; the marker is deleted when the
 * test finishes, and the game then shuts down.
 */
@SideOnly(Side.CLIENT)
public final class BatSceneDevTest {

    /**
     * Only the presence of this file in the game directory matters; finish deletes it, so one
     * launch runs the test once.
     */
    private static final String MARKER = "btb_batscene_devtest.txt";
    private static final String REPORT = "btb_batscene_report.txt";

    private static final String WORLD = "btbbatscene";
    private static final int OFFSET_X = 600;
    private static final int PHASE = 2400;
    /**
     * At twenty ticks a second this is a minute, but watchTick counts it in samples of a bat, so a
     * bat updated every tick fills the window in 1200 server ticks.
     */
    private static final int MINUTE = 1200;
    /** Box a bat must stay inside for a whole minute without hanging to count as hovering. */
    private static final double HOVER_BOX = 2.0;

    private static final String TUNNEL   = "tunnel";
    private static final String POCKETS  = "pockets";
    private static final String ROOF     = "roof";
    private static final String WALLED   = "walled";
    private static final String OUTSIDE  = "outside";
    private static final String NIGHTEGG = "nightegg";
    private static final String NEAR     = "near";
    private static final String FAR      = "far";
    private static final String CONTROL  = "control";
    private static final String SHUT     = "shut";
    private static final String CROWD    = "crowd";

    /**
     * This order is the order scenes appear in the report and in checkCounts' per-scene breakdown.
     */
    private static final String[] TAGS = {
            TUNNEL, POCKETS, ROOF, WALLED, OUTSIDE, NIGHTEGG, NEAR, FAR, CONTROL, SHUT, CROWD
    };

    // Indices into COUNT_NAMES.
    private static final int MOVED = 0;
    private static final int NO_CEILING = 1;
    private static final int STEERED = 2;
    private static final int WANDER_HANG = 3;
    private static final int SHARED = 4;
    private static final int HOVER = 5;

    /**
     * checkCounts fails on every one of these counts except the flutter entry, which it only logs.
     */
    private static final String[] COUNT_NAMES = {
            "hanging while moving",
            "hanging with no ceiling",
            "hanging while steered",
            "hanging while shaken loose (vanilla flutter)",
            "sharing a block",
            "hovering minutes"
    };

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    /**
     * Appended to on the server thread and drained by flush on the client thread.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * The case advance runs next; -1 once finished, which stops onClientTick.
     */
    private int step;
    /**
     * Client ticks left before advance runs again.
     */
    private int wait;
    /**
     * Polls made by the current reload wait, five ticks apart.
     */
    private int waited;
    private int menuTicks;
    private int passed;
    private int failed;
    /** Camera angles, written back to the player's yaw and pitch at the end of every client tick
     * once set. */
    private Float camYaw;
    private Float camPitch;

    // What the server-side tasks hand back.
    private volatile int gy;
    private volatile int baseX;
    private volatile int baseZ;
    /**
     * ready holds step 4 back until build has run; unloaded and present are rewritten by every
     * poll, so the reload steps reset them before a poll's answer can arrive.
     */
    private volatile boolean ready;
    private volatile boolean unloaded;
    private volatile int present;
    private volatile int presentNeeded;

    private static final class Scene {
        final String tag;
        final int hx;
        final int hz;
        final int dayBats;
        final boolean persistent;
        /**
         * The spawn point inside the scene's cave, set by the hill builder.
         */
        double sx, sy, sz;

        Scene(String tag, int hx, int hz, int dayBats, boolean persistent) {
            this.tag = tag;
            this.hx = hx;
            this.hz = hz;
            this.dayBats = dayBats;
            this.persistent = persistent;
        }
    }

    /**
     * Insertion order keeps the build order, which build and pollUnloaded walk.
     */
    private final Map<String, Scene> scenes = new LinkedHashMap<String, Scene>();
    /** While true the server tick spawns the queued bats and watches every watched bat. */
    private volatile boolean watching;

    private static final class Watched {
        final String tag;
        final boolean persistent;
        final boolean late;
        boolean present;
        /** Last position seen. */
        double x, y, z;
        boolean hanging;
        /** Box of the positions seen in the current minute's window. */
        double minX, minY, minZ, maxX, maxY, maxZ;
        int hangTicks;
        int windowTicks;
        boolean flocked;
        /** ticksExisted at the last sample, so each update of the bat is sampled once. */
        int age = -1;
        /** Flutter state last seen. */
        boolean wandering;
        /** Colony membership last seen. */
        boolean colony;

        Watched(String tag, boolean persistent, boolean late) {
            this.tag = tag;
            this.persistent = persistent;
            this.late = late;
        }
    }

    /** Every bat spawned by this test, by id. */
    private final Map<UUID, Watched> watched = new LinkedHashMap<UUID, Watched>();
    /**
     * Each entry is {tag, x, y, z} with boxed doubles; onServerTick casts it in that order.
     */
    private final List<Object[]> spawnQueue = new ArrayList<Object[]>();
    /**
     * Restarted at zero when the day's bats are queued.
     */
    private int serverTick;

    /** Per-scene counts of each bad way a bat was seen, indexed like COUNT_NAMES. */
    private final Map<String, int[]> counts = new HashMap<String, int[]>();
    /** The first few cases of each count, so a failure says which bat and where. */
    private final List<String> details = new ArrayList<String>();

    /**
     * Keyed by bat id; each value is {Boolean hanging, int[] block x/y/z, Boolean colony, colony
     * data, mode}, read back by index in checkReload.
     */
    private final Map<UUID, Object[]> snapshot = new HashMap<UUID, Object[]>();
    /**
     * Ids of the walled bats hit in step 6, checked by checkDay.
     */
    private final List<UUID> hurt = new ArrayList<UUID>();
    /** Bats spawned while this is set are marked late. */
    private boolean nightSpawns;

    private BatSceneDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * One instance on the FML bus receives both the client and the integrated server's tick
     * events.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new BatSceneDevTest(marker));
    }

    /**
     * Runs one step of advance per client tick, once any wait has run out.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase is used, so a step runs at most once per tick.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Applied before the wait check, so the camera holds still through every wait and not just
        // on the ticks a step runs.
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any exception in a step ends the test and still writes the report, with the trace.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    /**
     * While watching, spawns queued bats and samples every watched bat on each server tick.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Nothing is spawned or watched until step 4 sets watching.
        if (event.phase != TickEvent.Phase.END || !watching) return;
        try {
            WorldServer world = MinecraftServer.func_71276_C().func_71218_a(0);
            serverTick++;
            // One queued bat every second server tick: the 82 day bats take 164 server ticks.
            if (!spawnQueue.isEmpty() && serverTick % 2 == 0) {
                Object[] spawn = spawnQueue.remove(0);
                spawn(world, (String) spawn[0], (Double) spawn[1], (Double) spawn[2], (Double) spawn[3]);
            }
            watchTick(world);
        } catch (Throwable t) {
            serverLines.add("EXCEPTION while watching: " + t);
            for (StackTraceElement e : t.getStackTrace()) serverLines.add("    at " + e);
            // A failure here stops all watching for the rest of the run; the counts keep what was
            // seen up to then.
            watching = false;
        }
    }

    private void advance() {
        switch (step) {
            case 0: // main menu → a fresh flat creative world with commands allowed
                // Waits for the main menu, then 40 more ticks on it, before creating the world.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                WorldSettings settings = new WorldSettings(6161L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                        .func_77166_b();
                mc.func_71371_a(WORLD, WORLD, settings);
                next(0);
                break;

            case 1: // world is up: no mobs, frozen clock, clear sky
                // Returns until the world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                String[] setup = {
                        "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                        "/time set 6000", "/weather clear 1000000"
                };
                for (String command : setup) mc.field_71439_g.func_71165_d(command);
                mc.field_71474_y.field_74319_N = true; // no HUD in the screenshots
                // Runs on the server thread; baseX and baseZ are first read in step 2, after the
                // 20-tick wait.
                server(() -> {
                    EntityPlayerMP player = player();
                    // A player at x 12.7 puts the base column at x 612.
                    baseX = MathHelper.func_76128_c(player.field_70165_t) + OFFSET_X;
                    baseZ = MathHelper.func_76128_c(player.field_70161_v);
                    // Night vision, so the caves and the night sky show in the screenshots.
                    player.func_70690_d(new PotionEffect(Potion.field_76439_r.field_76415_H, 36000, 0, true));
                });
                next(20);
                break;

            case 2: // out over the plain, before anything is built there
                // build has not run yet, so gy is unknown and a fixed height of 40 is used.
                fly(baseX + 0.5, 40, baseZ + 0.5, -108, 34);
                next(100);
                break;

            case 3: // the hills
                server(this::build);
                next(40);
                break;

            case 4: // the day's bats, spawned into their caves
                // Polled every tick until build has set ready.
                if (!ready) return;
                server(() -> {
                    BatColonies.flightForTest = 2;
                    BatColonies.joinAlwaysForTest = true;
                    for (Scene scene : scenes.values()) {
                        for (int i = 0; i < scene.dayBats; i++) {
                            spawnQueue.add(new Object[]{scene.tag, scene.sx, scene.sy, scene.sz});
                        }
                    }
                    // Restarted so the first queued bat spawns on the second server tick.
                    serverTick = 0;
                    watching = true;
                });
                next(200);
                break;

            case 5: // joining is no longer forced
                server(() -> BatColonies.joinAlwaysForTest = false);
                next(800);
                break;

            case 6: // the roof's ceiling goes, two walled bats are hit, the player visits near's roost
                server(this::digRoof);
                server(this::hitTwo);
                server(this::visitPosition);
                next(400);
                break;

            case 7: // up over the scenes for the day screenshot
                fly(baseX + 0.5, gy + 30, baseZ + 0.5, -108, 34);
                next(1000);
                break;

            case 8:
                shot("batscene01_day");
                server(this::checkDay);
                next(20);
                break;

            case 9: // the tunnel's mouth walled up, then into the night
                server(this::wallUp);
                mc.field_71439_g.func_71165_d("/time set 18000");
                server(() -> {
                    resetCounts();
                    // From here every spawned bat is marked late, which checkNight uses to pick
                    // out the bats spawned beside outside's flock.
                    nightSpawns = true;
                    BatColonies.forcedFlightStartForTest =
                            MinecraftServer.func_71276_C().func_71218_a(0).func_72820_D();
                    BatColonies.flightForTest = 1;
                    // Clearing flocked lets checkNight count only the flocking seen during this
                    // night's flight.
                    for (Watched w : watched.values()) w.flocked = false;
                });
                next(100);
                break;

            case 10: // six bats spawned into nightegg's cave, in the middle of the flight
                server(() -> {
                    Scene scene = scenes.get(NIGHTEGG);
                    for (int i = 0; i < 6; i++) {
                        spawnQueue.add(new Object[]{NIGHTEGG, scene.sx, scene.sy, scene.sz});
                    }
                });
                next(200);
                break;

            case 11: // and six more beside outside's flying flock
                server(this::spawnBesideFlock);
                next(900);
                break;

            case 12: // the player leaves mid-flight so the scenes unload
                server(() -> checkFar("mid-flight"));
                server(this::takeSnapshot);
                // startReload sets its own wait and advances the step.
                startReload();
                break;

            case 13:
            case 14:
            case 15: // waiting for the scenes to unload, then flying back and waiting for the bats
            case 25:
            case 26:
            case 27:
                reloadSteps();
                break;

            case 16: // back mid-flight; shut's mouth is walled up with its flock out
                server(() -> checkReload("mid-flight"));
                server(this::shutUp);
                next(1000);
                break;

            case 17:
                shot("batscene02_night");
                server(this::checkNight);
                next(20);
                break;

            case 18: // the flight ends
                server(() -> {
                    resetCounts();
                    BatColonies.flightForTest = 2;
                });
                next(2400);
                break;

            case 19:
                server(() -> checkHome("after the flight"));
                next(20);
                break;

            case 20: // a new flight, to be rained out
                server(() -> {
                    resetCounts();
                    BatColonies.forcedFlightStartForTest =
                                MinecraftServer.func_71276_C().func_71218_a(0).func_72820_D();
                    BatColonies.flightForTest = 1;
                });
                next(600);
                break;

            case 21: // rain arrives mid-flight
                mc.field_71439_g.func_71165_d("/weather rain 1000000");
                next(1800);
                break;

            case 22:
                server(() -> checkHome("1800 ticks after rain began mid-flight"));
                mc.field_71439_g.func_71165_d("/weather clear 1000000");
                next(20);
                break;

            case 23: // back to day, and the flight ends
                mc.field_71439_g.func_71165_d("/time set 6000");
                server(() -> {
                    resetCounts();
                    BatColonies.flightForTest = 2;
                });
                next(600);
                break;

            case 24: // unload and reload again, by day
                server(this::takeSnapshot);
                startReload();
                break;

            case 28:
                server(() -> checkReload("by day"));
                next(200);
                break;

            case 29:
                server(this::finalCounts);
                next(10);
                break;

            default:
                flush();
                finish();
        }
    }

    /** Flies the player far away so the scenes unload; steps 13-15 and 25-27 follow it up. */
    private void startReload() {
        // 1200 blocks east of the base column.
        fly(baseX + 1200.5, 40, baseZ + 0.5, -108, 34);
        // Cleared so the first check in the unload wait cannot pass on the previous reload's
        // result.
        unloaded = false;
        waited = 0;
        next(40);
    }

    /** Waits for the scenes' chunks to unload, flies back, and waits for the kept bats to be there
     * again. Each wait gives up after 120 polls and logs what it saw. */
    private void reloadSteps() {
        // Steps 13-15 and 25-27 both map to phases 0, 1 and 2.
        int phase = step <= 15 ? step - 13 : step - 25;
        if (phase == 0) {
            // The task runs later on the server thread, so the check below reads the answer of an
            // earlier poll.
            server(this::pollUnloaded);
            // Not advancing the step makes the same phase poll again in five ticks; after 120
            // polls, 600 ticks, it moves on anyway.
            if (!unloaded && ++waited < 120) {
                wait = 5;
                return;
            }
            line("reload: chunks " + (unloaded ? "unloaded" : "NOT unloaded") + " after " + waited * 5 + " ticks");
            fly(baseX + 0.5, gy + 30, baseZ + 0.5, -108, 34);
            waited = 0;
            // -1 is below any needed count, so the first check waits for a real poll.
            present = -1;
            next(100);
        } else if (phase == 1) {
            server(this::pollPresent);
            if (present < presentNeeded && ++waited < 120) {
                wait = 5;
                return;
            }
            line("reload: " + present + " of " + presentNeeded + " kept bats back after " + waited * 5 + " more ticks");
            next(100);
        } else {
            // Phase 2 only moves on to the step after the reload.
            next(0);
        }
    }

    private EntityPlayerMP player() {
        // The first player in the server's list.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    // ---- server side ----

    private void build() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // The height at the base column; every hill is built up from this level.
        gy = world.func_72976_f(baseX, baseZ);

        // Columns 70 apart and rows 50 apart; far sits between near and shut with 11 blocks of air
        // on either side.
        scenes.put(TUNNEL,   new Scene(TUNNEL,   baseX - 80, baseZ - 70, 12, true));
        scenes.put(POCKETS,  new Scene(POCKETS,  baseX - 10, baseZ - 70, 8, true));
        scenes.put(ROOF,     new Scene(ROOF,     baseX + 60, baseZ - 70, 6, true));
        scenes.put(WALLED,   new Scene(WALLED,   baseX - 80, baseZ - 20, 6, true));
        scenes.put(CONTROL,  new Scene(CONTROL,  baseX - 10, baseZ - 20, 6, true));
        scenes.put(OUTSIDE,  new Scene(OUTSIDE,  baseX + 60, baseZ - 20, 6, true));
        scenes.put(NIGHTEGG, new Scene(NIGHTEGG, baseX - 80, baseZ + 30, 0, true));
        scenes.put(NEAR,     new Scene(NEAR,     baseX - 10, baseZ + 30, 6, true));
        // The only scene whose bats are not kept, so they can despawn.
        scenes.put(FAR,      new Scene(FAR,      baseX + 25, baseZ + 30, 6, false));
        scenes.put(SHUT,     new Scene(SHUT,     baseX + 60, baseZ + 30, 6, true));
        scenes.put(CROWD,    new Scene(CROWD,    baseX - 80, baseZ + 80, 20, true));

        for (Scene scene : scenes.values()) {
            // tunnel and pockets get their own shapes; every other scene gets the standard hill.
            if (scene.tag.equals(TUNNEL)) tunnelHill(world, scene);
            else if (scene.tag.equals(POCKETS)) pocketHill(world, scene);
            else standardHill(world, scene);
        }
        line(String.format(Locale.ROOT, "scenes built at %d %d %d (600 blocks east of spawn), ground %d", baseX, gy, baseZ, gy));
        ready = true;
    }

    /** A 24x20 hill with a cave at gy+1..gy+6 and a four-wide tunnel out of its east face. */
    private void standardHill(WorldServer world, Scene s) {
        // fill includes both corners: hx..hx+23 is 24 blocks, hz..hz+19 is 20.
        fill(world, s.hx,      gy,     s.hz,      s.hx + 23, gy + 11, s.hz + 19, Blocks.field_150346_d); // dirt mass
        fill(world, s.hx,      gy + 12, s.hz,    s.hx + 23, gy + 12, s.hz + 19, Blocks.field_150349_c); // grass top
        // The cave is 10 x 6 x 8, its ceiling at gy+7 under five layers of dirt and the grass.
        fill(world, s.hx + 3,  gy + 1, s.hz + 6,  s.hx + 12, gy + 6, s.hz + 13, Blocks.field_150350_a); // cave
        // Four wide and six high, running to the east face at hx+23; wallUp and shutUp fill its
        // last three blocks.
        fill(world, s.hx + 13, gy + 1, s.hz + 8,  s.hx + 23, gy + 6, s.hz + 11, Blocks.field_150350_a); // tunnel out
        // Bats are spawned in the middle of the cave.
        s.sx = s.hx + 8.5;
        s.sy = gy + 2;
        s.sz = s.hz + 9.5;
    }

    /** A small chamber with a tunnel one block wide and two high out of the hill's east face. */
    private void tunnelHill(WorldServer world, Scene s) {
        fill(world, s.hx, gy, s.hz, s.hx + 17, gy + 7, s.hz + 8, Blocks.field_150346_d);
        fill(world, s.hx, gy + 8, s.hz, s.hx + 17, gy + 8, s.hz + 8, Blocks.field_150349_c);
        // A 3x3 chamber two blocks high, then the one-wide run out to the mouth.
        fill(world, s.hx + 1, gy + 1, s.hz + 3, s.hx + 3, gy + 2, s.hz + 5, Blocks.field_150350_a);
        // Along z = hz+4, the chamber's middle row, to the east face at hx+17.
        fill(world, s.hx + 4, gy + 1, s.hz + 4, s.hx + 17, gy + 2, s.hz + 4, Blocks.field_150350_a);
        // The chamber's middle block, at gy+1.5.
        s.sx = s.hx + 2.5;
        s.sy = gy + 1.5;
        s.sz = s.hz + 4.5;
    }

    /** A cave whose ceiling is uneven: five pockets dug up into it and four blocks hanging down
     * from it. */
    private void pocketHill(WorldServer world, Scene s) {
        fill(world, s.hx,     gy,     s.hz,     s.hx + 15, gy + 9,  s.hz + 12, Blocks.field_150346_d);
        fill(world, s.hx,     gy + 10, s.hz,    s.hx + 15, gy + 10, s.hz + 12, Blocks.field_150349_c);
        // The cave, three high, and a one-wide tunnel out of the east face.
        fill(world, s.hx + 1, gy + 1, s.hz + 3,  s.hx + 7,  gy + 3,  s.hz + 9,  Blocks.field_150350_a);
        fill(world, s.hx + 8, gy + 1, s.hz + 6,  s.hx + 15, gy + 3,  s.hz + 6,  Blocks.field_150350_a);
        // Pockets above the ceiling and blocks below it, around the cave's middle.
        int cx = s.hx + 4;
        int cz = s.hz + 6;
        // Every offset stays within 2 of the middle, so each pocket opens into the cave's ceiling
        // at gy+4.
        int[][] sky = {{1, 0}, {-1, 1}, {2, -2}, {0, 2}, {-2, -1}};
        for (int[] hole : sky) {
            world.func_147465_d(cx + hole[0], gy + 4, cz + hole[1], Blocks.field_150350_a, 0, 2);
        }
        // These fill blocks of the cave's top layer at gy+3; offsets stay within 3 of the middle,
        // inside the cave.
        int[][] rock = {{-1, -1}, {2, 1}, {1, -2}, {-3, 2}};
        for (int[] block : rock) {
            world.func_147465_d(cx + block[0], gy + 3, cz + block[1], Blocks.field_150346_d, 0, 2);
        }
        // Bats are spawned under the middle of the ceiling.
        s.sx = cx + 0.5;
        s.sy = gy + 1.5;
        s.sz = cz + 0.5;
    }

    private void spawn(WorldServer world, String tag, double x, double y, double z) {
        // Anything that does not come out as a bat is dropped and not watched.
        Entity entity = ItemMonsterPlacer.func_77840_a(world, 65, x, y, z);
        if (!(entity instanceof EntityBat)) return;
        EntityBat bat = (EntityBat) entity;
        Scene scene = scenes.get(tag);
        // Bats of an unknown tag count as kept.
        boolean persistent = scene == null || scene.persistent;
        // Kept bats never despawn.
        if (persistent) bat.func_110163_bv();
        // Keyed by the bat's UUID, which watchTick, live and the reload checks use to find its
        // record again after the chunk reloads.
        watched.put(bat.func_110124_au(), new Watched(tag, persistent, nightSpawns));
    }

    private void digRoof() {
        int dug = 0;
        // Only bats in a colony have a spot; the rest are skipped.
        for (EntityBat bat : live(ROOF)) {
            BatBrain brain = brain(bat);
            if (!brain.isColonyForTest()) continue;
            int[] c = brain.colonyForTest();
            // Only the block above the bat's own spot.
            player().field_70170_p.func_147465_d(c[3], c[4] + 1, c[5], Blocks.field_150350_a, 0, 3);
            dug++;
        }
        line("roof: the ceiling dug away over " + dug + " bats' spots");
    }

    /** Hits two hanging walled bats; by the day check they must hang again. */
    private void hitTwo() {
        hurt.clear();
        for (EntityBat bat : live(WALLED)) {
            if (hurt.size() == 2) break;
            if (!bat.func_82235_h()) continue;
            // One point of damage from the player, only to bats that were hanging.
            bat.func_70097_a(DamageSource.func_76365_a(player()), 1.0F);
            hurt.add(bat.func_110124_au());
        }
        line("walled: hit " + hurt.size() + " hanging bats");
    }

    /** Moves the player into near's cave, under the roost of its colony. */
    private void visitPosition() {
        for (EntityBat bat : live(NEAR)) {
            BatBrain brain = brain(bat);
            if (!brain.isColonyForTest()) continue;
            int[] c = brain.colonyForTest();
            EntityPlayerMP player = player();
            // Three blocks below the roost block c[0..2], in the middle of its column; only the
            // first colony bat's roost is used.
            player.field_71135_a.func_147364_a(c[0] + 0.5, c[1] - 3.0, c[2] + 0.5,
                    player.field_70177_z, player.field_70125_A);
            line("near: the player under the roost at " + (c[1] - 3 - gy) + " above ground");
            return;
        }
        line("near: NO colony to visit");
    }

    /** Walls up the mouth of walled's tunnel with stone. */
    private void wallUp() {
        Scene s = scenes.get(WALLED);
        // Covers x hx+21..hx+23 across the tunnel's whole cross-section, leaving its first eight
        // blocks open to the cave.
        fill((WorldServer) player().field_70170_p, s.hx + 21, gy + 1, s.hz + 8, s.hx + 23, gy + 6, s.hz + 11,
                Blocks.field_150348_b);
        line("walled: the tunnel's mouth walled up");
    }

    /** Walls up the mouth of shut's tunnel while its colony is out with the flock, and logs how
     * many of its colony bats were out. */
    private void shutUp() {
        Scene s = scenes.get(SHUT);
        fill((WorldServer) player().field_70170_p, s.hx + 21, gy + 1, s.hz + 8, s.hx + 23, gy + 6, s.hz + 11,
                Blocks.field_150348_b);
        int out = 0;
        int members = 0;
        for (EntityBat bat : live(SHUT)) {
            BatBrain brain = brain(bat);
            if (!brain.isColonyForTest()) continue;
            members++;
            if (brain.modeForTest().equals("FLOCKING")) out++;
        }
        line("shut: the tunnel's mouth walled up with " + out + " of " + members + " colony bats out with the flock");
    }

    /** Spawns six bats at the average position of outside's flocking bats. */
    private void spawnBesideFlock() {
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (EntityBat bat : live(OUTSIDE)) {
            if (!brain(bat).modeForTest().equals("FLOCKING")) continue;
            sx += bat.field_70165_t;
            sy += bat.field_70163_u;
            sz += bat.field_70161_v;
            n++;
        }
        // Without this the averages below would divide by zero.
        if (n == 0) {
            line("outside: NO bat of the flock is flying; none spawned beside it");
            return;
        }
        // Queued, so they spawn over the next twelve server ticks.
        for (int i = 0; i < 6; i++) spawnQueue.add(new Object[]{OUTSIDE, sx / n, sy / n, sz / n});
        line(String.format(Locale.ROOT, "outside: six egg bats spawned beside %d flying bats at %.0f above ground", n, sy / n - gy));
    }

    // ---- everything going on, tick by tick ----

    /** Samples every watched bat on the server once per update of the bat, and counts the bad
     * ways it is seen hanging or hovering. */
    private void watchTick(WorldServer world) {
        // Only watched bats that are loaded and not dead; the rest are marked absent below.
        Map<UUID, EntityBat> live = new HashMap<>();
        for (Object o : world.field_72996_f) {
            if (!(o instanceof EntityBat) || ((EntityBat) o).field_70128_L) continue;
            EntityBat bat = (EntityBat) o;
            if (watched.containsKey(bat.func_110124_au())) live.put(bat.func_110124_au(), bat);
        }
        // Rebuilt each tick, so only bats hanging at the same time can share a block.
        Map<Long, UUID> hangingAt = new HashMap<Long, UUID>();

        for (Map.Entry<UUID, Watched> entry : watched.entrySet()) {
            Watched w = entry.getValue();
            EntityBat bat = live.get(entry.getKey());
            if (bat == null) {
                // Unloaded or gone.
                w.present = false;
                continue;
            }
            BatBrain brain = brain(bat);
            String mode = brain.modeForTest();
            boolean hanging = bat.func_82235_h();
            // Only sample a bat that has been updated since the last sample.
            boolean updated = bat.field_70173_aa != w.age && bat.field_70173_aa > 0;
            w.age = bat.field_70173_aa;
            if (!updated) continue;
            // This also runs after a reload, when the last position is from before the unload.
            if (!w.present) {
                // First sample since the bat (re)appeared: no earlier pose to judge it against.
                w.present = true;
                w.x = bat.field_70165_t;
                w.y = bat.field_70163_u;
                w.z = bat.field_70161_v;
                w.hanging = hanging;
                restartWindow(w, bat);
            }
            // A bat the flutter shook loose this sample or the last is counted apart.
            boolean wandering = brain.isWanderingForTest();
            boolean shaken = wandering || w.wandering;
            w.wandering = wandering;
            w.colony = brain.isColonyForTest();
            int fx = MathHelper.func_76128_c(bat.field_70165_t);
            int fz = MathHelper.func_76128_c(bat.field_70161_v);

            if (hanging) {
                double moved = Math.abs(bat.field_70165_t - w.x) + Math.abs(bat.field_70163_u - w.y) + Math.abs(bat.field_70161_v - w.z);
                // Summed moves along the three axes since the last sample, counted only if it was
                // hanging then too; 0.01 in x plus 0.015 in y is 0.025 and counts.
                if (w.hanging && moved > 0.02) count(w.tag, MOVED, bat, mode);
                // The block above the bat's block must be a normal cube; for any height above
                // zero, (int) y + 1 is that block.
                if (!world.func_147439_a(fx, (int) bat.field_70163_u + 1, fz).func_149721_r()) count(w.tag, NO_CEILING, bat, mode);
                // Hanging is expected only at home.
                if (!mode.equals("HOME") && !mode.equals("UNSET")) count(w.tag, shaken ? WANDER_HANG : STEERED, bat, mode);
                // Packs the block into one long: x from bit 40, y from bit 20, z in the low 20
                // bits; block (3, 64, 5) gives 3<<40 ^ 64<<20 ^ 5.
                long key = ((long) fx << 40) ^ ((long) MathHelper.func_76128_c(bat.field_70163_u) << 20) ^ ((long) fz & 0xFFFFF);
                // A later bat on the same block is counted and names the scene of the bat found
                // there before it.
                UUID other = hangingAt.put(key, entry.getKey());
                if (other != null) count(w.tag, SHARED, bat, mode + " with a " + watched.get(other).tag + " bat");
            }
            if (mode.equals("FLOCKING")) w.flocked = true;

            w.minX = Math.min(w.minX, bat.field_70165_t);
            w.minY = Math.min(w.minY, bat.field_70163_u);
            w.minZ = Math.min(w.minZ, bat.field_70161_v);
            w.maxX = Math.max(w.maxX, bat.field_70165_t);
            w.maxY = Math.max(w.maxY, bat.field_70163_u);
            w.maxZ = Math.max(w.maxZ, bat.field_70161_v);
            if (hanging) w.hangTicks++;

            // windowTicks counts samples, not server ticks.
            if (++w.windowTicks >= MINUTE) {
                // A whole minute without hanging, inside a small box, is hovering.
                if (w.hangTicks == 0 && w.maxX - w.minX < HOVER_BOX && w.maxY - w.minY < HOVER_BOX && w.maxZ - w.minZ < HOVER_BOX) {
                    // Counted once per window; the box restarts right after.
                    count(w.tag, HOVER, bat, String.format(Locale.ROOT, "%s %s, box %.1f x %.1f x %.1f",
                            brain.isColonyForTest() ? "colony" : "ordinary", mode, w.maxX - w.minX, w.maxY - w.minY, w.maxZ - w.minZ));
                }
                restartWindow(w, bat);
            }
            w.x = bat.field_70165_t;
            w.y = bat.field_70163_u;
            w.z = bat.field_70161_v;
            w.hanging = hanging;
        }
    }

    /**
     * Starts a new window at the bat's current position, with no hang seen yet.
     */
    private static void restartWindow(Watched w, EntityBat bat) {
        w.minX = w.maxX = bat.field_70165_t;
        w.minY = w.maxY = bat.field_70163_u;
        w.minZ = w.maxZ = bat.field_70161_v;
        w.hangTicks = 0;
        w.windowTicks = 0;
    }

    private void count(String tag, int what, EntityBat bat, String note) {
        int[] c = counts.get(tag);
        if (c == null) counts.put(tag, c = new int[COUNT_NAMES.length]);
        // The count always rises; only the first three cases per scene and count go into details.
        if (c[what]++ < 3) {
            // Positions are relative to the base column and the ground.
            details.add(String.format(Locale.ROOT, "  %s: %s, bat %d %s at %.1f %.1f %.1f",
                    tag, COUNT_NAMES[what], bat.func_145782_y(), note,
                    bat.field_70165_t - baseX, bat.field_70163_u - gy, bat.field_70161_v - baseZ));
        }
    }

    private void resetCounts() {
        counts.clear();
        details.clear();
    }

    private void checkCounts(String phase) {
        // WANDER_HANG is left out of the checks and only logged below.
        for (int what : new int[]{MOVED, NO_CEILING, STEERED, SHARED, HOVER}) {
            StringBuilder where = new StringBuilder();
            int total = 0;
            for (String tag : TAGS) {
                int[] c = counts.get(tag);
                if (c != null && c[what] != 0) {
                    total += c[what];
                    where.append(where.length() == 0 ? "" : ", ").append(tag).append(' ').append(c[what]);
                }
            }
            // A failure lists the scenes with their totals, such as "roof 2, crowd 1".
            check(phase + ": no bat " + COUNT_NAMES[what], total == 0, total == 0 ? "none" : where.toString());
        }
        int wander = 0;
        for (int[] c : counts.values()) wander += c[WANDER_HANG];
        line(phase + ": " + wander + " ticks hanging while vanilla's flutter shook a bat loose on its way (info)");
        if (!details.isEmpty()) {
            line(phase + ": first cases:");
            for (String detail : details) line(detail);
        }
        // Each phase's checks see only what happened since the previous check.
        resetCounts();
    }

    // ---- inspection (server thread) ----

    private List<EntityBat> live(String tag) {
        List<EntityBat> out = new ArrayList<EntityBat>();
        for (Object o : player().field_70170_p.field_72996_f) {
            if (!(o instanceof EntityBat) || ((EntityBat) o).field_70128_L) continue;
            Watched w = watched.get(((EntityBat) o).func_110124_au());
            if (w != null && w.tag.equals(tag)) out.add((EntityBat) o);
        }
        return out;
    }

    private static BatBrain brain(EntityBat bat) {
        return ((BatBrainHolder) bat).btb$brain();
    }

    // [colony, hanging in own spot, hanging elsewhere, awake, ordinary, gone] for one scene.
    private int[] census(String tag) {
        // Index 3 counts colony bats that are not hanging; ordinary bats are counted only in index
        // 4.
        int[] out = new int[6];
        List<EntityBat> bats = live(tag);
        for (EntityBat bat : bats) {
            BatBrain brain = brain(bat);
            if (!brain.isColonyForTest()) { out[4]++; continue; }
            out[0]++;
            int[] c = brain.colonyForTest();
            if (!bat.func_82235_h()) { out[3]++; continue; }
            // Hanging on the very block of its own spot.
            if (MathHelper.func_76128_c(bat.field_70165_t) == c[3]
                    && MathHelper.func_76128_c(bat.field_70163_u) == c[4]
                    && MathHelper.func_76128_c(bat.field_70161_v) == c[5]) out[1]++;
            else out[2]++;
        }
        // Watched bats of the scene that are not alive in the world.
        int known = 0;
        for (Watched w : watched.values()) if (w.tag.equals(tag)) known++;
        // Gone covers despawned, dead and unloaded bats alike.
        out[5] = known - bats.size();
        return out;
    }

    private String describe(int[] c) {
        return c[0] + " in the colony (" + c[1] + " hanging in their own spot, "
                + c[2] + " hanging elsewhere, " + c[3] + " awake), "
                + c[4] + " ordinary, " + c[5] + " gone";
    }

    // ---- what the log says, and fails on ----

    private void checkDay() {
        // nightegg has no bats by day.
        for (String tag : TAGS) if (!tag.equals(NIGHTEGG)) line("by day, " + tag + ": " + describe(census(tag)));
        checkCounts("by day");

        int[] tunnel = census(TUNNEL);
        // Passes only if some colony bat exists and all of them hang in their own spot.
        check("tunnel: every colony bat hangs in a spot of its own, however many came",
                tunnel[0] > 0 && tunnel[1] == tunnel[0],
                describe(tunnel));

        int[] pockets = census(POCKETS);
        check("pockets: every colony bat hangs in a spot of its own under the uneven ceiling",
                pockets[0] > 0 && pockets[1] == pockets[0],
                describe(pockets));

        int[] roof = census(ROOF);
        check("roof: with the ceiling over their spots dug away, the bats hang again within a minute",
                roof[0] > 0 && roof[1] == roof[0], describe(roof));

        int[] near = census(NEAR);
        check("near: after the player has gone, the colony hangs again within 50 s",
                near[0] > 0 && near[1] == near[0], describe(near));

        int back = 0;
        for (EntityBat bat : live(WALLED)) {
            if (hurt.contains(bat.func_110124_au()) && bat.func_82235_h()) back++;
        }
        check("walled: the two bats that were hit hang again",
                hurt.size() == 2 && back == 2, back + " of " + hurt.size());

        int[] control = census(CONTROL);
        check("control: every colony bat hangs in a spot of its own",
                control[0] > 0 && control[1] == control[0], describe(control));

        // Twenty bats in one cave: the number of distinct roosts among them is logged.
        int[] crowd = census(CROWD);
        Set<String> roosts = new HashSet<String>();
        for (EntityBat bat : live(CROWD)) {
            BatBrain brain = brain(bat);
            if (!brain.isColonyForTest()) continue;
            int[] c = brain.colonyForTest();
            // c[0..2] is the roost; the distinct roosts give the number of colonies.
            roosts.add(c[0] + "," + c[1] + "," + c[2]);
        }
        check("crowd: twenty bats in one cave (a colony takes 16): every colony bat hangs in a spot of its own",
                crowd[0] > 0 && crowd[1] == crowd[0],
                describe(crowd) + ", " + roosts.size() + " colonies");
        checkFar("by day");
    }

    /** The far scene's bats are not kept: none of its colony bats may have despawned. */
    private void checkFar(String when) {
        int gone = 0;
        int colony = 0;
        List<EntityBat> bats = live(FAR);
        for (Map.Entry<UUID, Watched> entry : watched.entrySet()) {
            Watched w = entry.getValue();
            // Only bats that were in a colony at their last sample count; one missing from the
            // loaded world counts as gone.
            if (!w.tag.equals(FAR) || !w.colony) continue;
            colony++;
            boolean alive = false;
            for (EntityBat bat : bats) if (bat.func_110124_au().equals(entry.getKey())) alive = true;
            if (!alive) gone++;
        }
        // Also fails when far has no colony bat at all.
        check(when + ", far: no colony bat despawns while the player is within 64 blocks of it or its roost",
                colony > 0 && gone == 0, gone + " of " + colony + " colony bats gone; " + describe(census(FAR)));
    }

    /** Notes every watched bat's state before a reload: hanging, block, colony, colony data, mode. */
    private void takeSnapshot() {
        snapshot.clear();
        for (Object o : player().field_70170_p.field_72996_f) {
            if (!(o instanceof EntityBat) || ((EntityBat) o).field_70128_L) continue;
            EntityBat bat = (EntityBat) o;
            if (!watched.containsKey(bat.func_110124_au())) continue;
            BatBrain brain = brain(bat);
            snapshot.put(bat.func_110124_au(), new Object[]{
                    bat.func_82235_h(),
                    new int[]{MathHelper.func_76128_c(bat.field_70165_t), MathHelper.func_76128_c(bat.field_70163_u), MathHelper.func_76128_c(bat.field_70161_v)},
                    brain.isColonyForTest(),
                    brain.colonyForTest(),
                    brain.modeForTest()
            });
        }
        line("reload: " + snapshot.size() + " bats noted before leaving");
    }

    private void pollUnloaded() {
        WorldServer world = (WorldServer) player().field_70170_p;
        boolean any = false;
        for (Scene s : scenes.values()) {
            // One chunk per scene, the one holding block (hx+8, hz+9); >> 4 turns a block
            // coordinate into a chunk coordinate, block 628 into chunk 39.
            if (world.func_72863_F().func_73149_a((s.hx + 8) >> 4, (s.hz + 9) >> 4)) any = true;
        }
        // Unloaded only when no scene's chunk is still loaded.
        unloaded = !any;
    }

    /** Counts the kept watched bats alive in the world, and how many of them were noted. */
    private void pollPresent() {
        int n = 0;
        for (Object o : player().field_70170_p.field_72996_f) {
            if (!(o instanceof EntityBat) || ((EntityBat) o).field_70128_L) continue;
            Watched w = watched.get(((EntityBat) o).func_110124_au());
            // Counts every kept bat loaded now, not only those noted in the snapshot.
            if (w != null && w.persistent) n++;
        }
        int needed = 0;
        for (UUID id : snapshot.keySet()) {
            Watched w = watched.get(id);
            if (w != null && w.persistent) needed++;
        }
        presentNeeded = needed;
        present = n;
    }

    private void checkReload(String when) {
        int back = 0;
        int colonySame = 0;
        int colonyKept = 0;
        int stillHanging = 0;
        int wereHanging = 0;
        int sameMode = 0;
        int wereFlying = 0;
        int keptBefore = 0;
        for (Object o : player().field_70170_p.field_72996_f) {
            if (!(o instanceof EntityBat) || ((EntityBat) o).field_70128_L) continue;
            EntityBat bat = (EntityBat) o;
            Object[] before = snapshot.get(bat.func_110124_au());
            // Bats not in the snapshot are ignored.
            if (before == null) continue;
            back++;
            BatBrain brain = brain(bat);
            if ((Boolean) before[2]) {
                colonyKept++;
                if (brain.isColonyForTest() && Arrays.equals((int[]) before[3], brain.colonyForTest())) colonySame++;
            }
            if ((Boolean) before[0]) {
                wereHanging++;
                int[] at = (int[]) before[1];
                if (bat.func_82235_h()
                        && MathHelper.func_76128_c(bat.field_70165_t) == at[0]
                        && MathHelper.func_76128_c(bat.field_70163_u) == at[1]
                        && MathHelper.func_76128_c(bat.field_70161_v) == at[2]) stillHanging++;
            }
            if ("FLOCKING".equals(before[4])) {
                wereFlying++;
                if (brain.modeForTest().equals("FLOCKING")) sameMode++;
            }
        }
        for (Map.Entry<UUID, Object[]> entry : snapshot.entrySet()) {
            Watched w = watched.get(entry.getKey());
            if (w != null && w.persistent) keptBefore++;
        }
        // At least, not equal: bats that were not kept may come back too.
        check("reload " + when + ": every kept bat is back", back >= keptBefore,
                back + " back of " + snapshot.size() + " noted (" + keptBefore + " kept for the test)");
        check("reload " + when + ": every colony bat keeps its colony, roost, spot, exit and anchor",
                colonySame == colonyKept, colonySame + " of " + colonyKept);
        check("reload " + when + ": every bat that hung before hangs on the same block",
                stillHanging == wereHanging, stillHanging + " of " + wereHanging);
        // Only checked when some bat was flocking before the reload.
        if (wereFlying > 0) check("reload " + when + ": every bat that was flying with its flock flies with it again",
                sameMode == wereFlying, sameMode + " of " + wereFlying);
        line("reload " + when + ", far (not kept): " + describe(census(FAR)));
    }

    private void checkNight() {
        checkCounts("at night");
        for (String tag : TAGS) line("at night, " + tag + ": " + describe(census(tag)) + ", " + flown(tag));

        // walled, outside and nightegg are checked apart below; far is not kept.
        for (String tag : new String[]{TUNNEL, POCKETS, ROOF, CONTROL, NEAR, SHUT, CROWD}) {
            int[] c = flownCounts(tag);
            check(tag + ": every colony bat got out to the flock", c[0] > 0 && c[1] == c[0], flown(tag));
        }
        int[] egg = flownCounts(NIGHTEGG);
        int[] eggCensus = census(NIGHTEGG);
        check("nightegg: bats spawned in the cave mid-flight make a colony and get out to the flock",
                egg[0] > 0 && egg[1] == egg[0], describe(eggCensus) + ", " + flown(NIGHTEGG));
        // The bats spawned beside the flying flock are the outside bats marked late.
        int late = 0;
        int lateJoined = 0;
        for (EntityBat bat : live(OUTSIDE)) {
            // live only returns watched bats, so the record is there.
            if (!watched.get(bat.func_110124_au()).late) continue;
            late++;
            if (brain(bat).isColonyForTest()) lateJoined++;
        }
        check("outside: some egg bats spawned beside the flying flock join it, and the rest stay ordinary",
                lateJoined > 0, lateJoined + " of " + late + " joined; " + describe(census(OUTSIDE)) + ", " + flown(OUTSIDE));

        // With the mouth walled up there is no way out to the flock: the colony hangs in place.
        int[] walled = census(WALLED);
        check("walled: with the mouth walled up, the colony stays home and hangs",
                walled[0] > 0 && walled[1] == walled[0], describe(walled) + ", " + flown(WALLED));
    }

    /** [colony bats, colony bats seen flocking] for one scene. */
    private int[] flownCounts(String tag) {
        int[] out = new int[2];
        for (EntityBat bat : live(tag)) {
            if (!brain(bat).isColonyForTest()) continue;
            out[0]++;
            if (watched.get(bat.func_110124_au()).flocked) out[1]++;
        }
        return out;
    }

    private String flown(String tag) {
        int[] c = flownCounts(tag);
        return c[1] + " of " + c[0] + " colony bats flew with the flock";
    }

    private void checkHome(String when) {
        checkCounts(when);
        for (String tag : TAGS) {
            int[] c = census(tag);
            line(when + ", " + tag + ": " + describe(c));
            // far's bats may be gone and shut's were walled out; scenes without colony bats are
            // skipped.
            if (!tag.equals(FAR) && !tag.equals(SHUT) && c[0] != 0) check(when + ", " + tag + ": every colony bat is home, hanging in its own spot",
                    c[1] == c[0],
                    describe(c));
        }
        // Shut's bats were walled out of their roost: none may still be in a colony.
        int[] shut = census(SHUT);
        // Needs some shut bat alive and none of them in a colony.
        check(when + ", shut: the bats walled out of their roost have left their colony",
                shut[0] == 0 && shut[4] > 0, describe(shut));
    }

    private void finalCounts() {
        checkCounts("after the day reload");
        // Index 0 holds nanoseconds and index 1 bat-ticks, as the division by 1000 for
        // microseconds shows: 5,000,000 over 10,000 bat-ticks prints 0.50 us; with no bat-ticks it
        // prints 0.00.
        long[] stats = BatBrain.statsForTest();
        line(String.format(Locale.ROOT, "cost: %.2f us per bat per tick over %d bat-ticks",
                stats[1] == 0 ? 0.0 : stats[0] / 1000.0 / stats[1], stats[1]));
    }

    // ---- the flier and the rest ----

    private static void fill(WorldServer world, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        // Both corners are included; every block is set with flag 2, as in the builders.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    world.func_147465_d(x, y, z, block, 0, 2);
                }
            }
        }
    }

    private void fly(double x, double y, double z, float yaw, float pitch) {
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.func_71016_p();
        // Sent as a chat command, like the setup commands.
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        // Held by onClientTick from now on.
        camYaw = yaw;
        camPitch = pitch;
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void server(Runnable task) {
        // Runs later on the server thread; a failure is logged and the test carries on with the
        // next step.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                serverLines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) serverLines.add("    at " + e);
            }
        });
    }

    private void line(String text) {
        serverLines.add(text);
    }

    private void flush() {
        // Runs on the client thread; server lines join the report in the order they were added.
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    /**
     * Called from server tasks, while finish reads the totals on the client thread.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) passed++; else failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * The new step runs after this many client ticks; 0 runs it on the next tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // -1 makes onClientTick ignore every later tick.
        step = -1;
        watching = false;
        BatBrain.searchHomeNowForTest = false;
        BatColonies.joinAlwaysForTest = false;
        BatColonies.flightForTest = 0;
        flush();
        mc.field_71474_y.field_74319_N = false;
        // The result line goes first in the file.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String text : report) out.println(text);
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now it goes when the JVM exits, so the next launch does
        // not run the test again.
        if (!marker.delete()) marker.deleteOnExit();
        // Shuts the game down once the report is written.
        mc.func_71400_g();
    }
}
