/*
 * Runs an automated check of the egg bats, driven by a step counter on the client tick. advance()
 * moves through numbered steps, each of which does its work and then sets a wait in client ticks.
 * Server-side work is queued through server() and runs on the server thread. There, onServerTick
 * and onServerTickFlock sample every egg bat each tick into shared counters, which later check*
 * tasks turn into PASS or FAIL lines. Those lines collect in the thread-safe serverLines list, and
 * flush() moves them into the client-side report. finish() writes the report file, deletes the
 * marker and ends the run.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Turns a client launch with the file {@code btb_bategg_devtest.txt} in the game directory
 * into an automated test of the egg bats:
 * <p>
 * by day, twelve egg bats are spawned in a cave dug into a small hill. Some must stay ordinary
 * bats and the rest join a colony, hanging bats must not move, must have a ceiling over them
 * and must not be steered, no two may share a block, and none may hover in one spot without
 * hanging. Then an ordinary bat near the colony must join it when it looks for a home, and a
 * player flies under the colony's roost, once with the wake guard off and once with it on, to
 * count how often the bats switch between hanging and flying. By night the flock's path is
 * measured. Results go to {@code btb_bategg_report.txt} in the game directory, views to
 * screenshots.
 */
@SideOnly(Side.CLIENT)
public final class BatEggDevTest {

    /**
     * The presence of this file in the game directory is the only trigger for the test; finish
     * deletes it, so the next launch runs without it.
     */
    private static final String MARKER = "btb_bategg_devtest.txt";
    private static final String REPORT = "btb_bategg_report.txt";
    private static final String WORLD = "btbbategg";
    /**
     * Spawned one per four server ticks, on watch ticks 0, 4 … 44, so all attempts are done within
     * the first 48 ticks of the day watch.
     */
    private static final int EGG_BATS = 12;
    private static final int DAY_TICKS = 3000;
    /**
     * At 20 ticks a second this gives two minutes of night watch, waited out by step 13.
     */
    private static final int NIGHT_TICKS = 2400;

    /**
     * The limit applies to each axis separately, so a hovering bat must stay under two blocks in
     * x, y and z alike.
     */
    private static final double HOVER_BOX = 2.0; // a bat that never hangs and stays within this box for a minute counts as hovering

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    /**
     * Written from the server thread by line, check and server(), and drained on the client thread
     * by flush, so it has to tolerate both threads at once.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();
    /**
     * Index into advance's switch; finish sets it to -1, which makes onClientTick return at once
     * from then on.
     */
    private int step = 0;
    /**
     * Client ticks still to skip before advance runs again; set by next.
     */
    private int wait = 0;
    /**
     * Counts ticks spent on the main menu, so the world is only created after 40 of them.
     */
    private int menuTicks = 0;
    private int passed = 0;
    private int failed = 0;
    /**
     * Null until the first fly(); from then on onClientTick forces these angles onto the player
     * every tick.
     */
    private Float camYaw;
    private Float camPitch;

    // where the hill went
    private volatile int gy;
    /**
     * Written by build on the server thread and read by fly on the client thread, so they are
     * volatile.
     */
    private volatile int hillX;
    private volatile int hillZ;
    /**
     * Stays -1 when checkDay finds no colony or no qualifying night, and step 13 then stops the
     * whole test.
     */
    private volatile long firstFlight = -1; // the start of the colony's first flight night, found while checking the day

    // what the server watches, on its own tick
    private volatile boolean watching;
    private volatile boolean nightWatch; // also watch the flock
    /**
     * Counts spawn attempts rather than bats, because it rises even when the spawn returns no bat,
     * so eggBats can end up with fewer than twelve entries.
     */
    private int spawned;
    private int watchTicks;
    private final List<EntityBat> eggBats = new ArrayList<>();
    /**
     * Per entity id: x, y, z and a hanging flag (1 or 0) from the previous server tick.
     */
    private final Map<Integer, double[]> last = new HashMap<>();
    /**
     * Per entity id: minimum x, y, z, then maximum x, y, z, then the number of ticks spent hanging
     * since the window was last reset.
     */
    private final Map<Integer, double[]> window = new HashMap<>();
    private int hangingMoved;
    private int hangingNoCeiling;
    private int hangingSteered;
    private final Set<Integer> offenders = new HashSet<>();

    private int flockTicks;
    private double flockFarthest;
    private double flockPath;
    private double[] flockLast;
    /**
     * Starting at the extreme opposite values lets the first flock centre set both the minimum and
     * the maximum.
     */
    private double flockMinX = Double.MAX_VALUE, flockMaxX = -Double.MAX_VALUE;
    private double flockMinZ = Double.MAX_VALUE, flockMaxZ = -Double.MAX_VALUE;

    // visiting the roosts
    private static final int VISIT_TICKS = 600;

    private volatile boolean visiting;
    private volatile int roostX, roostY, roostZ;
    /**
     * Server-side counts for a visit; the client-side counts below are gathered separately by
     * watchClient from the client world.
     */
    private int serverFlips;
    private int colonyBats;
    private final Map<Integer, Boolean> hungBefore = new HashMap<>();
    private int clientFlips;
    private int clientFoldedMoving;
    private final Map<Integer, double[]> clientLast = new HashMap<>();
    /**
     * Holds the server counts from the first visit, because prepareVisit(false) zeroes serverFlips
     * and colonyBats before the second one.
     */
    private final int[] beforeVisit = new int[2];

    /**
     * Only registerIfRequested creates an instance.
     */
    private BatEggDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * When the marker is absent nothing is registered. Otherwise the one instance goes on the FML
     * bus, which drives its client, server and world tick handlers.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
            .bus()
            .register(new BatEggDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled. A negative step means finish has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // hold the camera where fly() pointed it
        if (mc.field_71439_g != null && camYaw != null) {
            // Each pair of rotation fields is written together so that both hold the same angle.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
        }

        // Runs before the wait check, so the client keeps sampling bats on every tick of the wait
        // that covers a visit.
        if (visiting && mc.field_71441_e != null) {
            watchClient();
        }

        // With next(60), for example, the next 60 ticks only count down, and advance runs on the
        // 61st.
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step ends the whole test, and its stack trace lands in the report
        // that finish writes.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement ste : t.getStackTrace()) {
                report.add("    at " + ste);
            }
            finish();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && watching) {
            try {
                // Uses the world with id 0, the same one onServerTickFlock filters for.
                WorldServer ws = MinecraftServer.func_71276_C()
                    .func_71218_a(0);
                // One attempt on every fourth watch tick until EGG_BATS attempts have been made.
                if (spawned < EGG_BATS && (watchTicks % 4) == 0) {
                    // The spawn point, 8.5, 2 and 9.5 from the hill's corner, lies inside the cave
                    // that build digs (x 3 to 12, y 1 to 6, z 6 to 13).
                    Entity e = ItemMonsterPlacer.func_77840_a(ws, 65, hillX + 8.5, gy + 2, hillZ + 9.5);
                    if (e instanceof EntityBat) {
                        ((EntityBat) e).func_110163_bv();
                        eggBats.add((EntityBat) e);
                    }
                    spawned++;
                }
                watchTicks++;
                for (EntityBat b : eggBats) {
                    watch(ws, b);
                }
            } catch (Throwable t) {
                serverLines.add("EXCEPTION while watching: " + t);
                watching = false;
            }
        }
    }

    /**
     * Compares each bat with its sample from the previous tick, then records the visit flips and
     * widens its one-minute box.
     */
    private void watch(WorldServer ws, EntityBat b) {
        if (b.field_70128_L) return;
        int id = b.func_145782_y();
        double[] l = last.get(id);
        // Only bats that hang now and have an earlier sample are checked.
        if (l != null && b.func_82235_h()) {
            double moved = Math.abs(b.field_70165_t - l[0]) + Math.abs(b.field_70163_u - l[1])
                + Math.abs(b.field_70161_v - l[2]);
            // Movement counts only if the bat was already hanging on the previous tick, so the
            // tick on which it hangs up is not counted. Movement is the sum of the axis
            // differences: 0.01 on each axis gives 0.03, which is over the 0.02 limit.
            if (moved > 0.02 && l[3] > 0) {
                hangingMoved++;
                offenders.add(id);
            }
            // The ceiling is the block one above the bat's y, which is truncated by the int cast;
            // for positive heights that equals rounding down.
            Block above = ws.func_147439_a(
                MathHelper.func_76128_c(b.field_70165_t),
                (int) b.field_70163_u + 1,
                MathHelper.func_76128_c(b.field_70161_v));
            // A block for which func_149721_r is false counts as no ceiling.
            if (!above.func_149721_r()) {
                hangingNoCeiling++;
                offenders.add(id);
            }
            // a hanging bat should read HOME or UNSET; anything else means something is steering it
            String mode = ((BatBrainHolder) b).btb$brain()
                .modeForTest();
            if (!mode.equals("HOME") && !mode.equals("UNSET")) {
                hangingSteered++;
                offenders.add(id);
            }
        }
        // Stored on every tick, hanging or not, so the next tick always compares with the latest
        // position.
        last.put(
            id,
            new double[] { b.field_70165_t, b.field_70163_u, b.field_70161_v, b.func_82235_h() ? 1 : 0 });

        // how often the colony's bats switch between hanging and flying during a visit
        if (visiting && ((BatBrainHolder) b).btb$brain()
            .isColonyForTest()) {
            // put returns the previous state; null marks the first sighting, which counts the bat
            // instead of a flip.
            Boolean was = hungBefore.put(id, b.func_82235_h());
            if (was == null) {
                colonyBats++;
            } else if (was != b.func_82235_h()) {
                serverFlips++;
            }
        }

        // the box the bat has stayed in over the last minute, and how many ticks it hung
        double[] w = window.get(id);
        // The box restarts on first sight and whenever watchTicks is a multiple of 1200 (one
        // minute). At checkDay, about 3020 ticks in, it therefore spans only the ticks since tick
        // 2400.
        if (w == null || watchTicks % 1200 == 0) {
            w = new double[] { b.field_70165_t, b.field_70163_u, b.field_70161_v, b.field_70165_t, b.field_70163_u,
                b.field_70161_v, 0 };
            window.put(id, w);
        }
        w[0] = Math.min(w[0], b.field_70165_t);
        w[1] = Math.min(w[1], b.field_70163_u);
        w[2] = Math.min(w[2], b.field_70161_v);
        w[3] = Math.max(w[3], b.field_70165_t);
        w[4] = Math.max(w[4], b.field_70163_u);
        w[5] = Math.max(w[5], b.field_70161_v);
        // Any hanging tick in the window rules the bat out as hovering in checkDay.
        if (b.func_82235_h()) {
            w[6]++;
        }
    }

    /** Follows the centre of the flocking bats: its path, its extent and how far it strays from the colony's anchor. */
    private void watchFlock(WorldServer ws) {
        double sx = 0, sz = 0;
        int n = 0;
        int[] c = null;
        for (EntityBat b : eggBats) {
            BatBrain brain = ((BatBrainHolder) b).btb$brain();
            // Only bats in FLOCKING mode count, and the colony data comes from the first such bat.
            if (b.field_70128_L || !brain.modeForTest()
                .equals("FLOCKING")) continue;
            if (c == null) c = brain.colonyForTest();
            sx += b.field_70165_t;
            sz += b.field_70161_v;
            n++;
        }
        // A tick with no flocking bat is skipped entirely, so flockTicks counts only ticks that
        // had a flock.
        if (n == 0) return;
        double cx = sx / n, cz = sz / n;
        flockTicks++;
        // Distance of the centre from the middle of the anchor block in c[9] and c[11]. With the
        // anchor at x 100, z 50 and the centre at 110.5, 50.5, the distance is 10.
        flockFarthest = Math.max(
            flockFarthest,
            Math.sqrt(sq(cx - c[9] - 0.5) + sq(cz - c[11] - 0.5)));
        if (flockLast != null) {
            // The path is the sum of straight steps between the centres of successive counted
            // ticks.
            flockPath += Math.sqrt(sq(cx - flockLast[0]) + sq(cz - flockLast[1]));
        }
        flockLast = new double[] { cx, cz };
        flockMinX = Math.min(flockMinX, cx);
        flockMaxX = Math.max(flockMaxX, cx);
        flockMinZ = Math.min(flockMinZ, cz);
        flockMaxZ = Math.max(flockMaxZ, cz);
    }

    @SubscribeEvent
    public void onServerTickFlock(TickEvent.WorldTickEvent event) {
        // Skips client-side worlds and every world except dimension 0, and only runs while both
        // the watch and the night watch are on.
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K
            || event.world.field_73011_w.field_76574_g != 0
            || !watching
            || !nightWatch) {
            return;
        }

        watchFlock((WorldServer) event.world);
    }

    // ---------------------------------------------------------------------

    private void advance() {
        // Each case ends with next(), which moves to the following step after its wait. A case
        // that returns without calling next is tried again on the next tick.
        switch (step) {
            case 0:
                // a fixed seed, so the test always plays on the same world
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                        WORLD,
                        WORLD,
                        new WorldSettings(5151L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                            .func_77166_b());
                    // A wait of 0 lets step 1 start polling on the very next tick.
                    next(0);
                }
                return;

            case 1:
                // Polls until the world and the player exist and no screen is open, because the
                // chat commands need the player.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    for (String cmd : new String[] { "/gamerule doMobSpawning false", // no other mobs
                        "/time set 5000", // daytime
                        "/weather clear 1000000" }) {
                        mc.field_71439_g.func_71165_d(cmd);
                    }
                    // Set here and cleared again in finish.
                    mc.field_71474_y.field_74319_N = true;
                    next(60);
                } else {
                    return;
                }
                break;

            case 2:
                // the hill is built on the server
                server(this::build);
                next(40);
                break;

            case 3:
                // watch from outside the cave while the egg bats are spawned and settle
                fly(hillX + 17.5, gy + 1, hillZ + 10.5, 90f, -18f);
                server(() -> {
                    // Resetting watchTicks before watching restarts the four-tick spawn rhythm and
                    // the minute windows from zero.
                    watchTicks = 0;
                    watching = true;
                }); // 151 s
                next(3020);
                break;

            case 4:
                shot("bategg01_day");
                // checkDay runs after the screenshot is taken and reads the counters of the whole
                // day watch.
                server(this::checkDay);
                next(10);
                break;

            case 5:
                // an ordinary bat near the colony looks for a home
                server(this::startHomeSearch);
                next(60);
                break;

            case 6:
                server(this::checkHomeSearch);
                next(10);
                break;

            case 7:
                // the old behaviour, with the wake guard switched off
                server(() -> prepareVisit(true));
                next(5);
                break;

            case 8:
                // a player under the colony's roost, for half a minute
                fly(roostX + 0.5, roostY - 2, roostZ + 0.5, 90f, -60f);
                visiting = true;
                next(VISIT_TICKS);
                break;

            case 9:
                // keep the old rule's numbers and fly away from the roost
                visiting = false;
                server(() -> {
                    beforeVisit[0] = serverFlips;
                    beforeVisit[1] = colonyBats;
                });
                // The client counts can be read directly, since watchClient updates them on this
                // thread.
                report.add(
                    "visit before the fix: client flips " + clientFlips
                        + ", client ticks drawn folded while moving "
                        + clientFoldedMoving);
                fly(hillX + 17.5, gy + 1, hillZ + 10.5, 90f, -18f);
                // 500 ticks away from the roost let the colony settle before the second visit.
                next(500);
                break;

            case 10:
                server(() -> prepareVisit(false));
                next(5);
                break;

            case 11:
                fly(roostX + 0.5, roostY - 2, roostZ + 0.5, 90f, -60f);
                visiting = true;
                next(VISIT_TICKS);
                break;

            case 12:
                visiting = false;
                server(this::checkVisit);
                report.add(
                    "visit after the fix: client flips " + clientFlips
                        + ", client ticks drawn folded while moving "
                        + clientFoldedMoving);
                fly(hillX + 17.5, gy + 1, hillZ + 10.5, 90f, -18f);
                next(10);
                break;

            case 13:
                // Collects the lines from checkDay, the home search and the visits. firstFlight
                // has been set on the server by checkDay during step 4.
                flush();
                if (firstFlight < 0) {
                    report.add("no colony, or no flight night found; stopping");
                    finish();
                    return;
                }
                // just before the colony's first flight, watch the night
                mc.field_71439_g.func_71165_d("/time set " + (firstFlight - 40));
                // 44.5 blocks from the corner is beyond the hill's far side at 23, six blocks up,
                // where the flock can be seen.
                fly(hillX + 44.5, gy + 6, hillZ + 10.5, 90f, -10f);
                // Counters are zeroed so the night check covers only the night; nightWatch also
                // starts the flock sampling.
                server(() -> {
                    hangingSteered = 0;
                    hangingNoCeiling = 0;
                    hangingMoved = 0;
                    offenders.clear();
                    watchTicks = 1;
                    nightWatch = true;
                });
                next(NIGHT_TICKS);
                break;

            case 14:
                shot("bategg02_night");
                server(this::checkNight);
                next(10);
                break;

            // Reached after step 14, once the night results are in.
            default:
                flush();
                finish();
        }
    }

    // ---------------------------------------------------------------------
    // server side

    private EntityPlayerMP player() {
        // Takes the first player in the server's list, which is the only one in this single-player
        // world.
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b.get(0);
    }

    private void build() {
        EntityPlayerMP p = player();
        WorldServer ws = (WorldServer) p.field_70170_p;
        int gx = MathHelper.func_76128_c(p.field_70165_t);
        // gy is the block the player's feet stand in, taken from the lower edge of its bounding
        // box.
        gy = MathHelper.func_76128_c(
            p.field_70121_D.field_72338_b);
        int gz = MathHelper.func_76128_c(p.field_70161_v);

        // The hill spans x gx+6 to gx+29 and z gz-10 to gz+9, so the player starts six blocks off
        // its low-x face.
        hillX = gx + 6;
        hillZ = gz - 10;

        // night vision for the player
        p.func_70690_d(new PotionEffect(Potion.field_76439_r.field_76415_H, 24000, 0, true));

        // a dirt hill with grass on top
        fill(ws, hillX, gy, hillZ, hillX + 23, gy + 11, hillZ + 19, Blocks.field_150346_d);
        fill(ws, hillX, gy + 12, hillZ, hillX + 23, gy + 12, hillZ + 19, Blocks.field_150349_c);
        // a cave for the bats, and a tunnel from it out through the side of the hill
        fill(ws, hillX + 3, gy + 1, hillZ + 6, hillX + 12, gy + 6, hillZ + 13, Blocks.field_150350_a);
        fill(ws, hillX + 13, gy + 1, hillZ + 8, hillX + 23, gy + 6, hillZ + 11, Blocks.field_150350_a);
    }

    private void checkDay() {
        // Pauses the watch while the counters are read; it is switched on again at the end, after
        // they are reset.
        watching = false;
        WorldServer ws = (WorldServer) player().field_70170_p;

        int colony = 0, solitary = 0, undecided = 0;
        int hanging = 0, colonyHanging = 0;
        int hovering = 0;
        Set<Long> spots = new HashSet<>();
        int shared = 0;
        // Keeps the key of the last colony bat seen; 0 means no colony was found, and the search
        // for a flight night is then skipped.
        int key = 0;
        StringBuilder bats = new StringBuilder();
        for (EntityBat b : eggBats) {
            if (b.field_70128_L) continue;
            BatBrain brain = ((BatBrainHolder) b).btb$brain();
            if (!brain.isDecidedForTest()) {
                undecided++;
            } else if (brain.isColonyForTest()) {
                colony++;
                key = brain.colonyKeyForTest();
            } else {
                solitary++;
            }
            if (b.func_82235_h()) {
                hanging++;
                if (brain.isColonyForTest()) colonyHanging++;
                // the block the bat hangs in
                long spot = ((long) MathHelper.func_76128_c(b.field_70165_t) << 40)
                    ^ ((long) MathHelper.func_76128_c(b.field_70163_u) << 20)
                    ^ MathHelper.func_76128_c(b.field_70161_v);
                if (!spots.add(spot)) shared++;
            }
            // never hung during the minute and stayed within a small box
            double[] w = window.get(b.func_145782_y());
            // A bat hovers if it never hung in its current window and stayed under HOVER_BOX on
            // every axis.
            boolean hover = w != null && w[6] == 0
                && (w[3] - w[0]) < HOVER_BOX
                && (w[4] - w[1]) < HOVER_BOX
                && (w[5] - w[2]) < HOVER_BOX;
            if (hover) hovering++;
            // Positions are printed relative to the hill's corner, and c[3] to c[5] are printed as
            // the bat's spot.
            int[] c = brain.colonyForTest();
            bats.append(
                String.format(
                    Locale.ROOT,
                    "%n  bat %d: %s %s%s at %.1f %.1f %.1f, spot %d %d %d, "
                        + "last minute's box %.1f x %.1f x %.1f",
                    b.func_145782_y(),
                    brain.isColonyForTest() ? "colony" : (brain.isDecidedForTest() ? "solitary" : "undecided"),
                    brain.modeForTest(),
                    b.func_82235_h() ? " (hanging)" : "",
                    b.field_70165_t - hillX,
                    b.field_70163_u - gy,
                    b.field_70161_v - hillZ,
                    c[3] - hillX,
                    c[4] - gy,
                    c[5] - hillZ,
                    w == null ? 0 : w[3] - w[0],
                    w == null ? 0 : w[4] - w[1],
                    w == null ? 0 : w[5] - w[2]));
        }

        line("by day, " + eggBats.size() + " egg bats (positions relative to the hill's corner):" + bats);
        check(
            "no bat is flagged as hanging while it moves, has no ceiling over it, or is being steered",
            hangingMoved == 0 && hangingNoCeiling == 0 && hangingSteered == 0,
            hangingMoved + " ticks moving, " + hangingNoCeiling
                + " with no ceiling, "
                + hangingSteered
                + " being steered, by "
                + offenders.size()
                + " bats");
        check("no two hanging bats share a block", shared == 0, shared + " sharing, " + hanging + " hanging");
        // Allows one colony bat to be awake: with five colony bats, at least four must be hanging.
        check("the colony's bats are hanging at the end of the day's watch", colony > 0 && colonyHanging >= colony - 1,
            colonyHanging + " of " + colony + " hanging");
        check(
            "no bat hovers in one spot for a minute without hanging",
            hovering == 0,
            hovering + " hovering");
        check(
            "some egg bats stay ordinary bats; the rest join one colony",
            colony > 0 && solitary > 0,
            colony + " in the colony, " + solitary + " solitary, " + undecided + " undecided");

        // the first night within 60 days on which at least two colony bats fly out
        if (key != 0) {
            // The day number is the world time divided by 24000 ticks.
            long today = ws.func_72820_D() / 24000L;
            // Looks at up to 60 days from today and stops at the first night that qualifies.
            for (long day = today; day < today + 60 && firstFlight < 0; day++) {
                long start = BatColonies.firstFlight(key, day);
                // A negative start means the colony does not fly on that day.
                if (start < 0) continue;
                int out = 0;
                for (EntityBat b : eggBats) {
                    BatBrain brain = ((BatBrainHolder) b).btb$brain();
                    if (brain.isColonyForTest()
                        && BatColonies.flightAge(key, BatColonies.batKey(b), start + 300) >= 0) {
                        out++;
                    }
                }
                if (out >= 2) firstFlight = start;
            }
        }

        // start counting again
        hangingSteered = 0;
        hangingNoCeiling = 0;
        hangingMoved = 0;
        offenders.clear();
        watching = true;
    }

    /**
     * Filled by startHomeSearch with the ordinary bats expected to join; checkHomeSearch reads it
     * 60 ticks later.
     */
    private final List<EntityBat> inReach = new ArrayList<>();

    private void startHomeSearch() {
        inReach.clear();
        for (EntityBat b : eggBats) {
            BatBrain brain = ((BatBrainHolder) b).btb$brain();
            // Only living bats that have decided to be ordinary are moved.
            if (b.field_70128_L || !brain.isDecidedForTest() || brain.isColonyForTest()) continue;
            // Each one is placed in the cave, one block above the spawn point.
            b.func_70012_b(hillX + 8.5, gy + 3, hillZ + 9.5, 0, 0);
            // only ordinary bats within reach of a colony bat are expected to join
            for (EntityBat o : eggBats) {
                if (o.field_70128_L || !((BatBrainHolder) o).btb$brain()
                    .isColonyForTest()) continue;
                // Reach is inclusive: 11 blocks in x and z, 5 in y. A colony bat exactly 11 blocks
                // away in x and 5 in y still counts.
                if (Math.abs(o.field_70165_t - b.field_70165_t) <= 11 && Math.abs(o.field_70163_u - b.field_70163_u) <= 5
                    && Math.abs(o.field_70161_v - b.field_70161_v) <= 11) {
                    inReach.add(b);
                    break;
                }
            }
        }
        // Both flags stay set until checkHomeSearch or finish clears them.
        BatColonies.joinAlwaysForTest = true;
        BatBrain.searchHomeNowForTest = true;
    }

    private void checkHomeSearch() {
        BatBrain.searchHomeNowForTest = false;
        BatColonies.joinAlwaysForTest = false;
        int joined = 0;
        for (EntityBat b : inReach) {
            if (((BatBrainHolder) b).btb$brain()
                .isColonyForTest()) {
                joined++;
            }
        }
        check(
            "an ordinary bat near the colony settles with it when it looks for a home",
            !inReach.isEmpty() && joined == inReach.size(),
            joined + " of " + inReach.size() + " ordinary bats within reach joined");
    }

    private void prepareVisit(boolean oldRule) {
        // The static flag is read by BatBrain: true during the first visit, false during the
        // second.
        BatBrain.wakeGuardOffForTest = oldRule;
        // The roost comes from c[0] to c[2] of the first living colony bat. With no colony bat,
        // roostX, roostY and roostZ keep their earlier values.
        for (EntityBat b : eggBats) {
            BatBrain brain = ((BatBrainHolder) b).btb$brain();
            if (b.field_70128_L || !brain.isColonyForTest()) continue;
            int[] c = brain.colonyForTest();
            roostX = c[0];
            roostY = c[1];
            roostZ = c[2];
            break;
        }
        // Resets the counts of both sides before each visit, including the client's.
        serverFlips = 0;
        colonyBats = 0;
        hungBefore.clear();
        clientFlips = 0;
        clientFoldedMoving = 0;
        clientLast.clear();
    }

    private void watchClient() {
        // Scans every entity in the client world, so any bat there is counted, not only the egg
        // bats.
        for (Object o : mc.field_71441_e.field_72996_f) {
            if (!(o instanceof EntityBat)) continue;
            EntityBat b = (EntityBat) o;
            boolean hanging = b.func_82235_h();
            double[] l = clientLast.get(
                b.func_145782_y());
            if (l != null) {
                // Each change of the hanging state between two client ticks is one flip.
                if ((l[3] > 0) != hanging) clientFlips++;
                double moved = Math.abs(b.field_70165_t - l[0]) + Math.abs(b.field_70163_u - l[1])
                    + Math.abs(b.field_70161_v - l[2]);
                // Counts ticks on which a bat was shown hanging on both ticks yet moved more than
                // 0.05.
                if (hanging && l[3] > 0 && moved > 0.05) clientFoldedMoving++;
            }
            clientLast.put(b.func_145782_y(),
                new double[] { b.field_70165_t, b.field_70163_u, b.field_70161_v, hanging ? 1 : 0 });
        }
    }

    private void checkVisit() {
        // The guard goes back to its normal setting before the second visit's counts are reported.
        BatBrain.wakeGuardOffForTest = false;
        line(
            "visit, server side: before the fix "
                + beforeVisit[0]
                + " flips of "
                + beforeVisit[1]
                + " colony bats, after "
                + serverFlips
                + " flips of "
                + colonyBats);
        // each colony bat may wake once and hang up again, but no more
        check(
            "with a player under the roost, colony bats are not hung up only to be woken again",
            colonyBats > 0 && serverFlips <= 2 * colonyBats,
            serverFlips + " flips of " + colonyBats + " colony bats in " + (VISIT_TICKS / 20) + " s (before the fix: " + beforeVisit[0] + ")");
    }

    private void checkNight() {
        // Ends the server sampling, including the flock watch, before reporting.
        watching = false;
        check(
            "at night, no bat is flagged as hanging while it moves, has no ceiling over it, or is being steered",
            hangingMoved == 0 && hangingNoCeiling == 0 && hangingSteered == 0,
            hangingMoved + " ticks moving, " + hangingNoCeiling
                + " with no ceiling, "
                + hangingSteered
                + " being steered, by "
                + offenders.size()
                + " bats");
        // where the flock's centre went
        line(
            String.format(
                Locale.ROOT,
                "the flock over %d ticks: its centre travelled %.0f blocks, reached %.1f blocks from "
                    + "the anchor, and covered %.0f x %.0f blocks",
                flockTicks,
                flockPath,
                flockFarthest,
                flockMaxX - flockMinX,
                flockMaxZ - flockMinZ));
    }

    // ---------------------------------------------------------------------

    private static void fill(WorldServer ws, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        // All six bounds are inclusive. Each block is set with metadata 0 and flag 2.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    ws.func_147465_d(x, y, z, block, 0, 2);
                }
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    // ---------------------------------------------------------------------
    // client side

    private void fly(double x, double y, double z, float yaw, float pitch) {
        // The move goes through the /tp command, so it happens on the server. Yaw and pitch are
        // only stored here and applied on each tick by onClientTick.
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.func_71016_p();
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        camYaw = yaw;
        camPitch = pitch;
    }

    private void shot(String name) {
        // Saves the image in the game directory under the given name with .png added, and notes it
        // in the report.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
            mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void server(Runnable task) {
        // The task runs later on the server thread, so counters it copies reflect that moment. An
        // exception in it is caught and written to serverLines instead of reaching the server.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                serverLines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement ste : t.getStackTrace()) {
                    serverLines.add("    at " + ste);
                }
            }
        });
    }

    private void line(String s) {
        // Server-side output goes here rather than to report, which only the client thread
        // touches.
        serverLines.add(s);
    }

    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    private synchronized void check(String what, boolean ok, String detail) {
        // Tallies the totals that finish puts at the top of the report.
        if (ok) passed++;
        else failed++;
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    private void next(int ticks) {
        // Advances to the next case and sets how many client ticks to skip first.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Stops all further steps and clears every static test flag, so no test setting stays
        // active in BatBrain or BatColonies.
        step = -1;
        visiting = false;
        BatBrain.wakeGuardOffForTest = false;
        BatBrain.searchHomeNowForTest = false;
        BatColonies.joinAlwaysForTest = false;
        flush();
        mc.field_71474_y.field_74319_N = false;
        // Inserted at index 0 so that the totals head the report file.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        // The report is written as UTF-8 to the game directory, one entry per line; if writing
        // fails, the results are lost.
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)),
                    "UTF-8"));
            for (String s : report) {
                out.println(s);
            }
            out.close();
        } catch (Exception e) {
            // nothing left to report to
        }
        // Deletes the marker so the next launch does not rerun the test; if deletion fails now, it
        // is retried when the program exits.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }
}
