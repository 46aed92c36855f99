/*
 * Runs a scripted, client-driven check of bat colony behaviour when a marker file is present, and
 * writes PASS and FAIL lines to a report file. onClientTick moves a step counter through
 * advance(), which waits a set number of ticks between steps or polls until a condition holds.
 * Scene building and every check run as tasks on the server thread through server(). Those tasks
 * share results with the client through volatile fields and the serverLines list, which flush()
 * copies into the report. The order of steps matters: build sets the coordinates, checkColony sets
 * the colony key and chosen night, and every later step reads them.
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
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkEvent;

/**
 * Dev-only bat test, run only when a marker file is present in the game
 * directory. It creates a world, builds a scene on the integrated server,
 * takes screenshots, runs its checks and writes the results to
 * btb_bat_report.txt in the game directory.
 *
 * Scene setup and checks run on the server thread through ServerThreadUtil;
 * the client tick loop drives the steps.
 */
@SideOnly(Side.CLIENT)
public final class BatDevTest {

    /**
     * The marker must be a regular file in the game directory. Its trimmed text picks the mode:
     * "colony" or "play", and any other text runs the whole test.
     */
    private static final String MARKER = "btb_bat_devtest.txt";
    /**
     * Written by finish() into the game directory, replacing any earlier report.
     */
    private static final String REPORT = "btb_bat_report.txt";
    /**
     * Used both as the world's folder name and as its display name in step 0.
     */
    private static final String WORLD = "btbbattest";
    // Bats placed in the cave hill and in the sealed box.
    private static final int CAVE_BATS = 8;
    /**
     * Twenty bats fit the box's air without two sharing a spot. x cycles through 5 columns and z
     * through 3 rows, so the pattern repeats every 15 bats, and i / 10 lifts bats 15 to 19 one
     * block above bats 0 to 4.
     */
    private static final int BOXED_BATS = 20;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Client-thread list, written to the report file line by line in this order.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * Filled from the server thread by check(), line() and server(), and drained into report by
     * flush() on the client. The copy-on-write list lets both threads use it without extra
     * locking.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * 0 to 17 is the full run, 50 and 51 the play mode, and 99 or any other unmatched value goes
     * to the default branch. Any negative value stops all tick handling.
     */
    private int step;
    /**
     * Ticks still to skip before advance() runs again. next() sets it.
     */
    private int wait;
    /**
     * Counts only ticks spent on the main menu, so the world is made once the menu has been shown
     * for 40 ticks.
     */
    private int menuTicks;
    /**
     * Bounds the wait for a peck in steps 8 and 9 to 500 ticks.
     */
    private int pollTicks;
    /**
     * Updated inside the synchronized check(), which usually runs on the server thread. finish()
     * reads these totals for the report header.
     */
    private int passed;
    private int failed;
    /**
     * The difficulty setting before step 0 forced NORMAL. finish() and step 51 restore it.
     */
    private EnumDifficulty previousDifficulty;
    /**
     * When not null, onClientTick re-applies this yaw and camPitch to the player every tick, so
     * the screenshots are taken at fixed angles. Step 51 clears it to free the camera.
     */
    private Float camYaw;
    private Float camPitch;

    // facts gathered on the server thread, read on the client thread
    private volatile boolean batLoadedChunk;
    /**
     * Block position of the player's feet when build ran. hillX and hillZ are the hill's low
     * corner, derived from it.
     */
    private volatile int gx, gy, gz;
    private volatile int hillX, hillZ;
    /**
     * -1 means checkColony found no suitable night. Otherwise it holds the absolute world time at
     * which the chosen night's first flight starts.
     */
    private volatile long firstFlight = -1L;
    /**
     * Day index (world time / 24000) of the chosen night. Step 16 uses it to jump to the following
     * dawn.
     */
    private volatile long nightDay;
    /**
     * Stays 0 until checkColony stores the key of the first colony member found in the hill.
     * colony() filters on it.
     */
    private volatile int colonyKey;
    /**
     * Mean position of the bats that checkOutside found outside. Step 13 aims the camera at it.
     */
    private volatile double flockX, flockY, flockZ;
    /**
     * Kept between server tasks: releaseSpider creates it, and checkSpiderAndReleaseSilverfish
     * reads its health and removes it.
     */
    private EntitySpider spider;
    private EntitySilverfish silverfish;

    /**
     * Set from the marker text. Only one of the two flags can be true.
     */
    private boolean colonyOnly;
    private boolean playMode;

    /**
     * If reading the marker fails, both modes stay false and the full test runs.
     */
    private BatDevTest(File marker) {
        this.marker = marker;
        try {
            String mode = new String(java.nio.file.Files.readAllBytes(marker.toPath()), "UTF-8").trim();
            this.colonyOnly = mode.equals("colony");
            // A marker containing "play" sets up the scene, parks the player
            // at the cliff shortly before dusk and then stops.
            this.playMode = mode.equals("play");
        } catch (IOException ignored) {}
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker, nothing is registered, so none of this class's handlers ever run.
        if (!marker.isFile()) return;
        BatDevTest test = new BatDevTest(marker);
        // Tick events arrive on the FML bus and chunk events on the Forge bus, so the same
        // instance is registered on both.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Chunk loads before step 3, or for a world with the side flag set, are not examined.
        if (event.world.field_72995_K || step < 3) return;
        // flag any server chunk load called from the bat classes or the
        // colony flight code
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            // The whole current call stack is searched. A frame from the bat package, or a method
            // name containing btb$colonyFlight, sets the flag. Nothing clears it, and checkHome
            // reports it as the last check.
            if (frame.getClassName().startsWith("com.talvatra.mc17101.entity.bat")
                    || frame.getMethodName().contains("btb$colonyFlight")) {
                batLoadedChunk = true;
            }
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, at the END phase. After finish() or step 51 set step to -1, the
        // handler does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Applied before the wait countdown, so the camera angles stay fixed during waits as well.
        if (mc.field_71439_g != null && camYaw != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = camYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = camPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // A client-side exception is added to the report with its stack, and the run ends at once.
        // Exceptions inside server tasks are caught in server() instead.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    /**
     * Each case either returns with step unchanged, so it is polled again next tick, or calls
     * next() or sets step directly.
     */
    private void advance() {
        switch (step) {
            case 0: { // main menu: make the world once
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                previousDifficulty = mc.field_71474_y.field_74318_M;
                mc.field_71474_y.field_74318_M = EnumDifficulty.NORMAL;
                // Raised before the world is created, and lowered again by finish() and step 51.
                BatColonies.joinAlwaysForTest = true;
                // A fixed seed gives the same terrain on every run, and so the same build position
                // relative to it.
                mc.func_71371_a(WORLD, WORLD, new WorldSettings(3131L,
                        WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c).func_77166_b());
                next(0);
                return;
            }
            case 1: { // in the world: freeze the day, then build
                // Waits until the world and player exist and no screen is open, so the commands
                // have someone to run as.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                for (String command : new String[]{
                        "/gamerule doMobSpawning false",
                        "/time set 6000",
                        "/weather clear 1000000"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // hide the HUD, except in play mode
                mc.field_71474_y.field_74319_N = !playMode;
                next(60);
                return;
            }
            case 2: {
                // build() runs on the server thread at some later tick. The 60-tick wait gives it
                // time before checkColony reads gx, hillX and the spawned bats.
                server(this::build);
                next(60);
                return;
            }
            case 3: { // a quiet daytime look-around
                // In colony mode, the 20 ticks before the default branch give the scheduled check
                // time to add its lines before flush() and finish().
                server(this::checkColony);
                if (colonyOnly) { step = 99; wait = 20; return; }
                // Play mode reads firstFlight in step 50, so checkColony must run on the server
                // before that step.
                if (playMode) { step = 50; wait = 5; return; }
                // The camera sits inside the mouth tunnel (x hillX+13 to +23, z hillZ+8 to +11),
                // faces toward smaller x at yaw 90 into the chamber, and looks up at pitch -22
                // toward the ceiling roost.
                fly(hillX + 16.5, gy + 1, hillZ + 10.5, 90, -22);
                next(260);
                return;
            }
            case 4: { // by day the colony hangs at its roost
                server(this::checkRoostByDay);
                shot("bat01_roost_day");
                next(5);
                return;
            }
            case 5: { // everyday rules: release a spider under the roost
                // Everyday rules apply during the 600-tick wait. At 20 ticks a second, that is the
                // 30-second window that checkQuietSpider reports on.
                BatBrain.allBoldForTest = false;
                server(this::releaseSpider);
                next(600);
                return;
            }
            case 6: {
                server(this::checkQuietSpider);
                next(5);
                return;
            }
            case 7: { // force-bold: the fight behaviours, and the server budget
                BatBrain.allBoldForTest = true;
                // Opens the window whose counts steps 8 and 9 read, and whose swoops and pecks the
                // later checks report.
                BatBrain.statsForTest(); // open the budget window
                pollTicks = 0;
                next(1);
                return;
            }
            case 8: { // a bat divebombs the spider and pecks it
                // Moves on at the first counted peck, or after 500 polls (25 seconds) without one.
                // The screenshot and checks run either way.
                if (BatBrain.pecksForTest() < 1 && ++pollTicks < 500) return;
                shot("bat02_peck");
                server(this::checkSpiderAndReleaseSilverfish);
                pollTicks = 0;
                next(5);
                return;
            }
            case 9: { // wait for a peck at the silverfish
                if (BatBrain.pecksForTest() < 1 && ++pollTicks < 500) return;
                server(this::checkSilverfishAndFright);
                next(10);
                return;
            }
            case 10: { // back to the everyday rules: the colony flies on its own
                BatBrain.allBoldForTest = false;
                // Brings the server lines written so far into the report before this step may end
                // the run.
                flush();
                if (firstFlight < 0) {
                    report.add("no flight night found; stopping");
                    finish();
                    return;
                }
                // shortly before the colony's first flight of the chosen night,
                // watching from past the hill's east face
                mc.field_71439_g.func_71165_d("/time set " + (firstFlight - 40));
                // The camera is 13.5 blocks east of the hill's east face (hillX+23), looking back
                // toward smaller x at the mouth.
                fly(hillX + 36.5, gy + 1, hillZ + 10.5, 90, -6);
                // Starts a fresh cost window, so step 14 measures only the flight.
                BatBrain.statsForTest();
                next(40);
                return;
            }
            case 11: { // they come out of the mouth
                // Polls world time. For example, with firstFlight 12500 the time is set to 12460,
                // and the screenshot is taken once the time reaches 12650.
                if (mc.field_71441_e.func_72820_D() < firstFlight + 150) return;
                shot("bat03_dusk_emergence");
                next(1);
                return;
            }
            case 12: { // well into the flight: who is outside
                // By 480 ticks in, the flyers counted 300 ticks after the start in checkColony
                // should be outside.
                if (mc.field_71441_e.func_72820_D() < firstFlight + 480) return;
                server(this::checkOutside);
                next(3);
                return;
            }
            case 13: { // move the camera to look at the flock
                // The camera stays at least two blocks above ground and sits 14 blocks east of the
                // flock. For example, flockY 80 and gy 64 give cameraY 73, eye height 74.62 and a
                // rise of 5.38 over 14 blocks. atan2 gives about 21.0 degrees, so the pitch is
                // -21.0, looking up.
                double cameraY = Math.max(gy + 2, flockY - 7);
                float pitch = (float) -Math.toDegrees(Math.atan2(flockY - (cameraY + 1.62), 14));
                fly(flockX + 14, cameraY, flockZ, 90, pitch);
                next(40);
                return;
            }
            case 14: {
                shot("bat04_flock");
                server(this::checkFlockAndCost);
                next(40);
                return;
            }
            case 15: {
                shot("bat04b_flock_2s_later");
                next(1);
                return;
            }
            case 16: { // just before sunrise after the chosen night, back at the cave
                // For example, nightDay 3 gives 3 × 24000 + 23400 = 95400. That is 600 ticks
                // before day 4 begins, and the following 900-tick wait carries the clock past it.
                mc.field_71439_g.func_71165_d("/time set " + (nightDay * 24000L + 23400L));
                fly(hillX + 16.5, gy + 1, hillZ + 10.5, 90, -22);
                next(900);
                return;
            }
            case 17: { // the colony should be home
                server(this::checkHome);
                shot("bat05_home_dawn");
                next(10);
                return;
            }
            case 50: { // play: parked at the cliff a little before dusk — watch
                // Sets the time 600 ticks, about 30 seconds, before the first flight. If no night
                // was found, the clock is left as it is.
                if (firstFlight >= 0) {
                    mc.field_71439_g.func_71165_d("/time set " + (firstFlight - 600));
                }
                fly(hillX + 36.5, gy + 1, hillZ + 10.5, 90, -6);
                next(5);
                return;
            }
            case 51: {
                // Ends play mode without writing a report or calling finish(). The world stays
                // open for the player, and the marker is removed so the next launch does not run
                // the test.
                BatColonies.joinAlwaysForTest = false;
                camYaw = null;
                mc.field_71474_y.field_74319_N = false;
                if (previousDifficulty != null) {
                    mc.field_71474_y.field_74318_M = previousDifficulty;
                }
                if (!marker.delete()) marker.deleteOnExit();
                step = -1;
                return;
            }
            // Reached after step 17, from step 99 in colony mode, and by any step value not
            // listed.
            default: {
                flush();
                finish();
                return;
            }
        }
    }

    // --- server-thread scene setup -------------------------------------------

    private EntityPlayerMP player() {
        // Takes the first entry of the server's player list. Both player() and world() are called
        // only from server tasks.
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b.get(0);
    }

    private WorldServer world() {
        return (WorldServer) player().field_70170_p;
    }

    private void build() {
        EntityPlayerMP player = player();
        WorldServer world = world();
        // Floors the player's position. The y value comes from the bottom of the bounding box, so
        // gy is the block the feet stand in.
        gx = MathHelper.func_76128_c(player.field_70165_t);
        gy = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        gz = MathHelper.func_76128_c(player.field_70161_v);
        hillX = gx + 6;
        hillZ = gz - 10;

        // Gives the player a 24000-tick effect before the scene is built.
        player.func_70690_d(new PotionEffect(Potion.field_76439_r.field_76415_H, 24000, 0, true));

        // A dirt hill under grass, 24 by 20
        fill(world, hillX, gy, hillZ, hillX + 23, gy + 11, hillZ + 19, Blocks.field_150346_d);
        fill(world, hillX, gy + 12, hillZ, hillX + 23, gy + 12, hillZ + 19, Blocks.field_150349_c);
        // The inner chamber
        fill(world, hillX + 3, gy + 1, hillZ + 6, hillX + 12, gy + 6, hillZ + 13, Blocks.field_150350_a);
        // The mouth: a tunnel from the chamber out through the east face
        fill(world, hillX + 13, gy + 1, hillZ + 8, hillX + 23, gy + 6, hillZ + 11, Blocks.field_150350_a);

        // The colony, placed near the chamber ceiling
        for (int i = 0; i < CAVE_BATS; i++) {
            // Eight bats fill x hillX+6 to +8 and z hillZ+9 to +11 at gy+5, one below the
            // chamber's top air layer at gy+6. i / 3 steps z after every three bats.
            bat(world, hillX + 6 + (i % 3), gy + 5, hillZ + 9 + (i / 3));
        }

        // A sealed stone box with no way out: these bats should stay solitary
        int bx = gx - 12, bz = gz - 3;
        // The stone shell spans gx-12 to gx-6 and gz-3 to gz+3. Its air interior spans gx-11 to
        // gx-7, gy+1 to gy+5 and gz-2 to gz+2.
        fill(world, bx, gy, bz, bx + 6, gy + 6, bz + 6, Blocks.field_150348_b);
        fill(world, bx + 1, gy + 1, bz + 1, bx + 5, gy + 5, bz + 5, Blocks.field_150350_a);
        for (int i = 0; i < BOXED_BATS; i++) {
            bat(world, bx + 1 + (i % 5), gy + 2 + (i / 10), bz + 2 + (i % 3));
        }

        // Spawn-rule rooms at y 70: one under a stone roof, one under planks;
        // the spot at gx + 16 is left open
        room(world, gx, 70, gz + 24, Blocks.field_150348_b);
        room(world, gx + 8, 70, gz + 24, Blocks.field_150344_f);
    }

    private void checkColony() {
        // Bats whose x and z lie on the hill's 24 by 20 footprint, in half-open ranges.
        List<EntityBat> cave = bats(hillX, hillZ, hillX + 24, hillZ + 20);
        int colonyMembers = 0, key = 0;
        boolean oneColony = true;
        String where = "";
        for (EntityBat bat : cave) {
            BatBrain brain = ((BatBrainHolder) bat).btb$brain();
            if (!brain.isColonyForTest()) continue;
            // The first colony member sets the key and the described roost, exit and anchor. A
            // later member with a different key marks more than one colony.
            if (colonyMembers == 0) {
                key = brain.colonyKeyForTest();
                int[] c = brain.colonyForTest();
                where = "roost " + c[0] + " " + c[1] + " " + c[2]
                        + ", exit " + c[6] + " " + c[7] + " " + c[8]
                        + ", anchor " + c[9] + " " + c[10] + " " + c[11];
            } else if (brain.colonyKeyForTest() != key) {
                oneColony = false;
            }
            colonyMembers++;
        }
        colonyKey = key;
        // first[6] is the exit's x. Requiring at least hillX+24 places the exit past the last hill
        // column, hillX+23. At least 6 of the 8 bats must be members.
        int[] first = colonyMembers > 0 ? firstColony(cave).colonyForTest() : new int[12];
        check("the cave bats found one colony, its exit outside the hill's east face",
                colonyMembers >= 6 && oneColony && first[6] >= hillX + 24,
                colonyMembers + " of " + cave.size() + " in it; " + where);

        // The x range gx-12 to gx-5 and z range gz-3 to gz+4 cover the whole stone box.
        List<EntityBat> boxed = bats(gx - 12, gz - 3, gx - 5, gz + 4);
        int solitary = 0;
        String odd = "";
        for (EntityBat bat : boxed) {
            BatBrain brain = ((BatBrainHolder) bat).btb$brain();
            // A box bat counts as solitary only if it has decided and is not in a colony. The
            // first bat that fails is described in the detail text.
            if (brain.isDecidedForTest() && !brain.isColonyForTest()) {
                solitary++;
            } else if (odd.isEmpty()) {
                int[] c = brain.colonyForTest();
                odd = "; e.g. decided " + brain.isDecidedForTest() + ", roost "
                        + c[0] + " " + c[1] + " " + c[2]
                        + ", exit " + c[6] + " " + c[7] + " " + c[8];
            }
        }
        // An empty box fails, because solitary must be above zero.
        check("the bats in the sealed box stay solitary", solitary == boxed.size() && solitary > 0,
                solitary + " of " + boxed.size() + odd);

        // Find, within 60 days, a night whose first flight starts by time 12900
        // and takes at least two of the colony along.
        List<EntityBat> members = colony();
        // Whole days elapsed. The searches below start from today's date.
        long today = world().func_72820_D() / 24000L;
        for (long day = today; day < today + 60; day++) {
            long firstOfNight = BatColonies.firstFlight(key, day);
            // Accepts the earliest day whose first flight begins by time of day 12900 and has at
            // least two bats out 300 ticks after it starts.
            if (firstOfNight >= 0 && firstOfNight % 24000L <= 12900L
                    && flyers(members, key, firstOfNight + 300) >= 2) {
                firstFlight = firstOfNight;
                nightDay = day;
                break;
            }
        }
        // Seats taken on first flights over 30 nights.
        int joins = 0, chances = 0;
        for (long day = today; day < today + 30; day++) {
            long firstOfNight = BatColonies.firstFlight(key, day);
            if (firstOfNight < 0) continue;
            joins += flyers(members, key, firstOfNight + 300);
            // Nights with no flight add no chances. For example, 8 members over 20 flight nights
            // give 160 chances, so joins must lie between 48 and 112.
            chances += members.size();
        }
        // Share of bold keys among 4096 random ones.
        int boldKeys = 0;
        // A fixed seed draws the same 4096 keys on every run.
        java.util.Random keys = new java.util.Random(7);
        // 4096 × 0.30 is 1228.8 and 4096 × 0.45 is 1843.2, so the strict bounds below accept 1229
        // to 1842 bold keys.
        for (int i = 0; i < 4096; i++) {
            if (BatBrain.isBold(keys.nextInt())) {
                boldKeys++;
            }
        }
        // Loose bounds: 30 to 70 percent of seats taken, 30 to 45 percent bold.
        check("many bats stay home on any flight, and only some ever pick a fight",
                chances > 0 && joins * 10 >= chances * 3 && joins * 10 <= chances * 7
                        && boldKeys > 1228 && boldKeys < 1843,
                joins + " of " + chances + " seats taken on first flights over 30 nights; "
                        + boldKeys + " of 4096 bats bold");

        int nightsIn = 0, multiFlight = 0;
        for (long day = today; day < today + 30; day++) {
            String night = BatColonies.describeNight(key, day);
            // Depends on describeNight's text: exactly "stays in" means a night at home, and a
            // comma is taken to mean more than one flight.
            if (night.equals("stays in")) {
                nightsIn++;
            } else if (night.contains(",")) {
                multiFlight++;
            }
            // Only the first five nights are logged, which keeps the report short.
            if (day < today + 5) {
                line("night " + day + ": " + night);
            }
        }
        check("some nights the colony stays in, and on nights out it rests between flights",
                nightsIn > 0 && multiFlight > 0,
                nightsIn + " of 30 nights in, " + multiFlight
                        + " with more than one flight; chosen night " + nightDay
                        + " starting at " + firstFlight % 24000L);

        // A bat should spawn under stone, but not under planks or in open air.
        check("high above sea level, bats spawn under a natural rock ceiling only", spawnRuleOk(),
                spawnRuleDetail);
    }

    /** How many of the given bats (of one colony) are out on this flight. */
    private static int flyers(List<EntityBat> bats, int key, long worldTime) {
        // A bat counts as out when its flight age at that time is zero or more, so a negative age
        // means it is not on this flight.
        int out = 0;
        for (EntityBat bat : bats) {
            if (BatColonies.flightAge(key, BatColonies.batKey(bat), worldTime) >= 0) {
                out++;
            }
        }
        return out;
    }

    private void checkQuietSpider() {
        // Under the everyday rules, at most one peck per bold bat.
        long[] stats = BatBrain.statsForTest();
        List<EntityBat> colony = colony();
        // Boldness is decided from each bat's key alone. For example, 3 bold bats of 8 allow at
        // most 3 pecks in the window opened by releaseSpider.
        int bold = 0;
        for (EntityBat bat : colony) {
            if (BatBrain.isBold(BatColonies.batKey(bat))) {
                bold++;
            }
        }
        check("by everyday rules only the bold bats peck a spider under the roost, each at most once",
                stats[3] <= bold,
                "pecks in 30 s: " + stats[3] + ", swoops " + stats[2]
                        + "; " + bold + " of " + colony.size() + " bats bold");
    }

    private void checkRoostByDay() {
        List<EntityBat> colony = colony();
        // With no colony, the roost falls back to zeros, and the check then fails on hanging > 0.
        int[] c = colony.isEmpty() ? new int[12] : ((BatBrainHolder) colony.get(0)).btb$brain().colonyForTest();
        // A bat counts only if it hangs less than 4 blocks from the roost in both x and z. Height
        // is not compared.
        int hanging = 0;
        for (EntityBat bat : colony) {
            if (bat.func_82235_h()
                    && Math.abs(bat.field_70165_t - c[0]) < 4.0 && Math.abs(bat.field_70161_v - c[2]) < 4.0) {
                hanging++;
            }
        }
        // One colony bat may be missing, so 7 of 8 hanging still passes.
        check("by day the colony hangs together at its roost", hanging >= colony.size() - 1 && hanging > 0,
                hanging + " of " + colony.size() + " hanging within 3 blocks");
    }

    private void releaseSpider() {
        // The spider stands on the floor at gy+1, one and a half blocks east of the roost column.
        int[] c = ((BatBrainHolder) colony().get(0)).btb$brain().colonyForTest();
        spider = new EntitySpider(world());
        spider.func_70012_b(c[0] + 1.5, gy + 1, c[2] + 0.5, 0, 0);
        world().func_72838_d(spider);
        BatBrain.statsForTest(); // open the 30-second window again
    }

    private void checkSpiderAndReleaseSilverfish() {
        // Returns the counts gathered since step 7 opened the window, while the bats ran under
        // forced boldness.
        long[] stats = BatBrain.statsForTest();
        float health = spider.func_110143_aJ();
        check("a bat swoops at the spider under the roost and pecks it once",
                stats[3] >= 1 && health < spider.func_110138_aP(),
                "swoops " + stats[2] + ", pecks " + stats[3] + ", spider " + health
                        + "/" + spider.func_110138_aP());
        List<EntityBat> colony = colony();
        int fleeing = 0;
        for (EntityBat bat : colony) {
            // Mode names are compared as text. Any bat in FLEE mode counts toward the check.
            if (((BatBrainHolder) bat).btb$brain().modeForTest().equals("FLEE")) {
                fleeing++;
            }
        }
        check("the pecking bat flies off", fleeing >= 1, fleeing + " fleeing");
        // The spider is removed so it cannot draw more pecks during the silverfish check.
        spider.func_70106_y();

        // A silverfish beside an infested stone block: it should be pecked,
        // and the block should stay as it is.
        int[] c = ((BatBrainHolder) colony.get(0)).btb$brain().colonyForTest();
        // The infested block replaces the floor one x-column east of the silverfish's block, so
        // the two are next to each other.
        world().func_147465_d(c[0] + 2, gy, c[2] + 1, Blocks.field_150418_aU, 0, 3);
        silverfish = new EntitySilverfish(world());
        silverfish.func_70012_b(c[0] + 1.5, gy + 1, c[2] + 1.5, 0, 0);
        world().func_72838_d(silverfish);
    }

    private void checkSilverfishAndFright() {
        long[] stats = BatBrain.statsForTest();
        List<EntityBat> colony = colony();
        int[] c = ((BatBrainHolder) colony.get(0)).btb$brain().colonyForTest();
        // Read again after the pecks. Any other block here fails the check.
        Block block = world().func_147439_a(c[0] + 2, gy, c[2] + 1);
        check("a bat pecks the silverfish, and its infested block next door stays asleep",
                silverfish.func_110143_aJ() < silverfish.func_110138_aP()
                        && block == Blocks.field_150418_aU,
                "pecks " + stats[3] + ", silverfish " + silverfish.func_110143_aJ()
                        + "/" + silverfish.func_110138_aP()
                        + ", block " + Block.field_149771_c.func_148750_c(block));
        silverfish.func_70106_y();

        // Hit one bat; it should flee.
        EntityBat bat = colony.get(colony.size() - 1);
        // One point of damage credited to the player, hitting the colony's last bat.
        bat.func_70097_a(DamageSource.func_76365_a(player()), 1);
        check("a bat that is hit flees", ((BatBrainHolder) bat).btb$brain().modeForTest().equals("FLEE"),
                ((BatBrainHolder) bat).btb$brain().modeForTest());
    }

    /**
     * Counts as outside each colony bat for which the world's test at its block position holds.
     * Their mean position becomes the flock centre for step 13.
     */
    private void checkOutside() {
        List<EntityBat> colony = colony();
        int outside = 0;
        double sx = 0, sy = 0, sz = 0;
        for (EntityBat bat : colony) {
            if (world().func_72937_j(MathHelper.func_76128_c(bat.field_70165_t),
                    MathHelper.func_76128_c(bat.field_70163_u), MathHelper.func_76128_c(bat.field_70161_v))) {
                outside++;
                sx += bat.field_70165_t;
                sy += bat.field_70163_u;
                sz += bat.field_70161_v;
            }
        }
        // With no bat outside, the previous flock values are kept.
        if (outside > 0) {
            flockX = sx / outside;
            flockY = sy / outside;
            flockZ = sz / outside;
        }
        int flying = flyers(colony, colonyKey, world().func_72820_D());
        // One exception is allowed on each side. For example, with 8 bats and 5 on the flight, it
        // needs at least 4 outside and at least 2 of the 3 others hanging.
        int homeHanging = 0;
        for (EntityBat bat : colony) {
            if (BatColonies.flightAge(colonyKey, BatColonies.batKey(bat), world().func_72820_D()) < 0
                    && bat.func_82235_h()) {
                homeHanging++;
            }
        }
        check("at dusk the bats on this flight stream out of the mouth, the rest stay hanging at home",
                flying >= 2 && outside >= flying - 1
                        && homeHanging >= colony.size() - flying - 1,
                outside + " outside of " + flying + " on this flight"
                        + "; " + homeHanging + " of " + (colony.size() - flying)
                        + " stay-at-homes hanging; time " + (world().func_72820_D() % 24000L));
    }

    private void checkFlockAndCost() {
        List<EntityBat> flying = new ArrayList<EntityBat>();
        for (EntityBat bat : colony()) {
            if (((BatBrainHolder) bat).btb$brain().modeForTest().equals("FLOCKING")) {
                flying.add(bat);
            }
        }
        double cx = 0, cy = 0, cz = 0;
        for (EntityBat bat : flying) {
            // Divides each coordinate as it is added, which gives the mean. With no flocking bats,
            // the loop does not run and the centre stays at 0.
            cx += bat.field_70165_t / flying.size();
            cy += bat.field_70163_u / flying.size();
            cz += bat.field_70161_v / flying.size();
        }
        double spread = 0;
        boolean aboveGround = true;
        for (EntityBat bat : flying) {
            // The spread is the largest straight-line distance from the centre. It must stay under
            // 16 blocks for the check to pass.
            spread = Math.max(spread, Math.sqrt(sq(bat.field_70165_t - cx) + sq(bat.field_70163_u - cy)
                    + sq(bat.field_70161_v - cz)));
            // Compares each bat's y with the world's height value for its column. A single bat
            // below it fails the check.
            if (bat.field_70163_u < world().func_72976_f(
                    MathHelper.func_76128_c(bat.field_70165_t), MathHelper.func_76128_c(bat.field_70161_v))) {
                aboveGround = false;
            }
        }
        check("the flock flies together above the land",
                flying.size() >= 2 && spread < 16.0 && aboveGround,
                flying.size() + " flocking around " + (int) cx + " " + (int) cy + " " + (int) cz
                        + ", farthest " + String.format("%.1f", spread) + " blocks from the centre");

        // Counts since step 10 opened the window just before the flight.
        long[] stats = BatBrain.statsForTest();
        int bats = world().func_72872_a(EntityBat.class, player().field_70121_D.func_72314_b(128, 128, 128)).size();
        // The result is in microseconds (µs). For example, stats[0] of 2,000,000 over 4000
        // bat-ticks gives 2000 / 4000 = 0.5 µs. With 30 bats nearby, that is 0.015 ms per server
        // tick. Zero bat-ticks gives 0.
        double perBatTick = stats[1] == 0 ? 0 : (stats[0] / 1000.0) / stats[1]; // microseconds
        check("a bat's brain costs little", perBatTick < 25.0,
                String.format("%.2f", perBatTick) + " µs per bat per tick over " + stats[1]
                        + " bat-ticks; " + bats + " bats = "
                        + String.format("%.3f", perBatTick * bats / 1000.0) + " ms per server tick");
    }

    private void checkHome() {
        List<EntityBat> colony = colony();
        int[] c = colony.isEmpty() ? new int[12] : ((BatBrainHolder) colony.get(0)).btb$brain().colonyForTest();
        int home = 0;
        StringBuilder modes = new StringBuilder();
        for (EntityBat bat : colony) {
            if (bat.func_82235_h()
                    && Math.abs(bat.field_70165_t - c[0]) < 4.0 && Math.abs(bat.field_70161_v - c[2]) < 4.0) {
                home++;
            }
            // Logs each bat's mode, whether it hangs, and its floored offset from the roost, to
            // help explain a failure.
            modes.append(' ').append(((BatBrainHolder) bat).btb$brain().modeForTest())
                    .append(bat.func_82235_h() ? "(hanging)" : "")
                    .append('@').append((int) Math.floor(bat.field_70165_t - c[0]))
                    .append(',').append((int) Math.floor(bat.field_70163_u - c[1]))
                    .append(',').append((int) Math.floor(bat.field_70161_v - c[2]));
        }
        line("at sunrise, relative to the roost:" + modes);
        check("by sunrise the colony is back on its roost", home >= colony.size() - 1 && home > 0,
                home + " of " + colony.size() + " hanging at the roost, time "
                        + (world().func_72820_D() % 24000L));
        // The flag from onChunkLoad, checked last.
        check("no bat code loaded a chunk", !batLoadedChunk, String.valueOf(batLoadedChunk));
    }

    /**
     * Half-open bounds: x1 and z1 are included, x2 and z2 excluded. Height is not compared.
     */
    private List<EntityBat> bats(int x1, int z1, int x2, int z2) {
        List<EntityBat> out = new ArrayList<EntityBat>();
        for (Object o : world().field_72996_f) {
            if (!(o instanceof EntityBat)) continue;
            EntityBat bat = (EntityBat) o;
            if (bat.field_70165_t >= x1 && bat.field_70165_t < x2
                    && bat.field_70161_v >= z1 && bat.field_70161_v < z2) {
                out.add(bat);
            }
        }
        return out;
    }

    /** The bats of the colony found by checkColony. */
    private List<EntityBat> colony() {
        // Matches colonyKey from checkColony, so this returns an empty list until that check has
        // run. Bats of the same colony outside the hill are included.
        List<EntityBat> out = new ArrayList<EntityBat>();
        for (Object o : world().field_72996_f) {
            if (!(o instanceof EntityBat)) continue;
            BatBrain brain = ((BatBrainHolder) o).btb$brain();
            if (brain.isColonyForTest() && brain.colonyKeyForTest() == colonyKey) {
                out.add((EntityBat) o);
            }
        }
        return out;
    }

    /**
     * Returns null if no bat is in a colony. checkColony calls it only after counting at least one
     * member.
     */
    private static BatBrain firstColony(List<EntityBat> bats) {
        for (EntityBat bat : bats) {
            BatBrain brain = ((BatBrainHolder) bat).btb$brain();
            if (brain.isColonyForTest()) {
                return brain;
            }
        }
        return null;
    }

    private static void bat(WorldServer world, int x, int y, int z) {
        EntityBat bat = new EntityBat(world);
        // Places the bat at the centre of the block's x and z.
        bat.func_70012_b(x + 0.5, y, z + 0.5, 0, 0);
        world.func_72838_d(bat);
    }

    /** A 3x3 room of air, 3 blocks high, in stone under the given roof block. */
    private static void room(WorldServer world, int x, int y, int z, Block roof) {
        // The roof layer at y+3 overwrites the shell's top layer. The air at y to y+2 then leaves
        // stone underneath and on every side.
        fill(world, x - 2, y - 1, z - 2, x + 2, y + 3, z + 2, Blocks.field_150348_b);
        fill(world, x - 2, y + 3, z - 2, x + 2, y + 3, z + 2, roof);
        fill(world, x - 1, y, z - 1, x + 1, y + 2, z + 1, Blocks.field_150350_a);
    }

    /**
     * Both corners are inclusive, so a range of 0 to 23 fills 24 blocks. A corner pair with x1 >
     * x2 fills nothing.
     */
    private static void fill(WorldServer world, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    world.func_147465_d(x, y, z, block, 0, 2);
                }
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * Teleports with a /tp command and stores the angles that onClientTick then keeps applying
     * every tick.
     */
    private void fly(double x, double y, double z, float yaw, float pitch) {
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.func_71016_p();
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        camYaw = yaw;
        camPitch = pitch;
    }

    private void shot(String name) {
        // Saves the current frame as name.png in the game directory and notes the name in the
        // report.
        net.minecraft.util.ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void server(Runnable task) {
        // Exceptions are caught here, on the server thread, and become report lines, so a failing
        // check does not stop later steps.
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                serverLines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement frame : t.getStackTrace()) {
                    serverLines.add("    at " + frame);
                }
            }
        });
    }

    private void line(String text) {
        serverLines.add(text);
    }

    /**
     * Moves lines from the front of the list, so their order is kept and lines added during the
     * loop are picked up too.
     */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    /**
     * Synchronized so the pass and fail counters stay consistent if it is called from both
     * threads.
     */
    private synchronized void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        serverLines.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * The wait starts at the tick after this one, so next(60) skips 60 ticks and advance() runs on
     * the 61st.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Setting step to -1 first stops any further advance. The test flag, HUD and difficulty are
     * restored before the report is written.
     */
    private void finish() {
        step = -1;
        BatColonies.joinAlwaysForTest = false;
        flush();
        mc.field_71474_y.field_74319_N = false;
        if (previousDifficulty != null) {
            mc.field_71474_y.field_74318_M = previousDifficulty;
        }
        // Added at index 0, so the totals head the file above all detail lines.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        // If the marker cannot be deleted now, it is deleted at JVM exit, so later launches skip
        // the test.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g();
    }

    /**
     * Filled by spawnRuleOk. Java evaluates that argument before reading this field in the same
     * check call, so the detail is always current.
     */
    private String spawnRuleDetail = "";

    private boolean spawnRuleOk() {
        WorldServer world = world();
        int stoneYes = 0, planksYes = 0, skyYes = 0;
        // Forty tries per spot. A single yes under planks or in open air fails the rule, and one
        // yes under stone is enough.
        for (int i = 0; i < 40; i++) {
            if (canSpawn(world, gx, 70, gz + 24)) stoneYes++;
            if (canSpawn(world, gx + 8, 70, gz + 24)) planksYes++;
            if (canSpawn(world, gx + 16, 70, gz + 24)) skyYes++;
        }
        spawnRuleDetail = "of 40 tries: under stone " + stoneYes + ", under planks " + planksYes
                + ", open air " + skyYes;
        return stoneYes > 0 && planksYes == 0 && skyYes == 0;
    }

    private static boolean canSpawn(WorldServer world, int x, int y, int z) {
        // The bat is created only to ask whether it could be placed at the spot. It is never added
        // to the world.
        EntityBat bat = new EntityBat(world);
        bat.func_70012_b(x + 0.5, y, z + 0.5, 0, 0);
        return bat.func_70601_bi();
    }
}
