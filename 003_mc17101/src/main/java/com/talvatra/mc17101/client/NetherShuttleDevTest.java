package com.talvatra.mc17101.client;

import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartFuelHandler;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.BlockRailBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartEmpty;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityDispenser;
import net.minecraft.util.MathHelper;
import net.minecraft.world.Teleporter;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.DimensionManager;

/**
 * Development self-test for the furnace-cart shuttle in the Nether. Registered only when the file
 * {@value #MARKER} exists in the game directory; it writes its results to {@value #REPORT} and then closes
 * the game.
 */
@SideOnly(Side.CLIENT)
public final class NetherShuttleDevTest {

    private static final String MARKER = "btb_shuttle_devtest.txt";
    private static final String REPORT = "btb_shuttle_report.txt";
    private static final String WORLD = "btbshuttle";
    /**
     * 120 * 50 = 6000 client ticks, five minutes at 20 ticks a second, counted per step including
     * its wait. Every watch limit (at most 80 * 50 = 4000 server ticks) plus its wait must stay
     * below it, so a slow train is reported by its own check and not by the watchdog.
     */
    private static final int WATCHDOG_TICKS = 120 * 50;

    private static final int RY = 70;
    private static final int A_X = 0;
    private static final int B_X = 201;
    private static final int LINE_Z = 0;
    private static final int PLATFORM_Z = -2;

    private final Minecraft mc;
    private final File marker;
    /**
     * The client and server threads both add to the report and the counters, so the list is
     * concurrent and the counts are atomic.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    private int step;
    private int wait;
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;
    private int renderDistanceBefore = -1;

    private EntityMinecartFurnace engine;
    private EntityMinecartEmpty wagon;

    private double overworldX, overworldY, overworldZ;

    // Train bookkeeping between steps.
    private long legStartTick;
    private double frozenX;
    private int frozenFuel;
    private double leftX;
    private int leftFuel;
    private double returnX;
    private int returnFuel;

    /**
     * The server tick runs the watch and the client steps wait on watchDone, so these are shared
     * across threads.
     */
    private volatile Watch watch;
    private volatile boolean watchDone;
    private volatile boolean watchTimedOut;
    private int watchTicks;
    private int watchLimit;

    /** The train's position from one watched tick to the next. */
    private double lastEngineX, lastWagonX;
    private int engineStill, wagonStill;

    private NetherShuttleDevTest(File marker) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
    }

    /** Arms the self-test if its marker file is present. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance()
            .bus()
            .register(new NetherShuttleDevTest(marker));
    }

    @SubscribeEvent
    public synchronized void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so positions are read after the world has moved the carts
        // this tick.
        if (event.phase != TickEvent.Phase.END) return;
        Watch w = watch;
        if (w == null || watchDone) return;
        try {
            // Stillness is updated before the condition is asked, because the conditions read
            // engineStill and wagonStill.
            trackStillness();
            watchTicks++;
            if (w.done()) {
                watchDone = true;
            } else if (watchTicks >= watchLimit) {
                watchTimedOut = true;
                watchDone = true;
            }
        } catch (Throwable t) {
            // A throwing condition ends the watch as timed out instead of throwing again every
            // tick.
            report.add("EXCEPTION while watching: " + t);
            watchTimedOut = true;
            watchDone = true;
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // A negative step means finish() has run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;

        // This runs before the wait check, so waits count towards the watchdog too.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step);
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }

        if (wait > 0) {
            wait--;
            return;
        }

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

    /**
     * Each call handles one step. A case either returns to retry on the next tick or calls next(),
     * which moves on after the given number of ticks. Work on the world goes through onServer, so
     * its results are only read in a later step.
     */
    private void advance() {
        switch (step) {

            // --- menu, then a fresh creative world ---

            case 0:
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // 40 ticks, two seconds on the menu, before the world is created.
                if (++menuTicks < 40) return;
                // A save left by an earlier run is removed first so it is not loaded instead.
                mc.func_71359_d().func_75800_d();
                mc.func_71359_d().func_75802_e(WORLD);
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(
                        2626L,
                        WorldSettings.GameType.CREATIVE,
                        /* mapFeatures */ false,
                        /* hardcore */ false,
                        WorldType.field_77138_c).func_77166_b());
                next(0);
                return;

            case 1:
                // Until all three conditions hold, the step retries each tick and counts towards
                // the watchdog.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                // Remembered so that finish() can restore it.
                renderDistanceBefore = mc.field_71474_y.field_151451_c;
                mc.field_71474_y.field_151451_c = 16;
                next(40);
                return;

            case 2:
                // Into the Nether, where the line is built.
                onServer(this::goToNether);
                next(100);
                return;

            case 3:
                onServer(this::build);
                next(60);
                return;

            // --- round trip 1: render distance 16 ---

            case 4:
                report.add("--- round trip 1: render distance 16, the whole line loaded");
                departStart();
                return;

            case 5:
                departCheck();
                return;

            case 6: {
                if (!watchDone) return;
                onServer(() -> {
                    checkRiderOff();
                    // Reproduce the old bug first: with the old parked-cart rule (stored motion only), the
                    // station's dispenser cannot turn the engine around.
                    FurnaceMinecartFuelHandler.oldParkedRuleForTest = true;
                    power(B_X - 2, LINE_Z + 2);
                });
                next(20);
                return;
            }

            case 7:
                onServer(() -> {
                    // The redstone block is removed before B is powered again, because a dispenser
                    // fires only when it changes from unpowered to powered.
                    clearRedstone(B_X - 2, LINE_Z + 2);
                    checkNotSentBack();
                    FurnaceMinecartFuelHandler.oldParkedRuleForTest = false;
                });
                next(20);
                return;

            case 8:
                // Power B's dispenser again, now with the fixed rule.
                onServer(() -> power(B_X - 2, LINE_Z + 2));
                next(20);
                return;

            case 9:
                armWatch();
                onServer(() -> {
                    clearRedstone(B_X - 2, LINE_Z + 2);
                    checkSentBack();
                    legStartTick = world().func_82737_E();
                    startWatch(80 * 50, this::engineHome);
                });
                next(0);
                return;

            case 10:
                if (!watchDone) return;
                onServer(() -> checkHome("trip 1"));
                next(10);
                return;

            // --- round trip 2: a server's default view distance ---

            case 11:
                report.add("--- round trip 2: view distance 10, a server's default");
                mc.field_71474_y.field_151451_c = 10;
                onServer(this::walkToA);
                next(100);
                return;

            case 12:
                departStart();
                return;

            case 13:
                departCheck();
                return;

            case 14:
                if (!watchDone) return;
                onServer(() -> {
                    checkRiderOff();
                    power(B_X - 2, LINE_Z + 2);
                });
                next(20);
                return;

            case 15:
                armWatch();
                onServer(() -> {
                    clearRedstone(B_X - 2, LINE_Z + 2);
                    checkSentBack();
                    // Done once the engine has stood still for three seconds away from A, or got home.
                    startWatch(80 * 50, () -> (engine != null && engineStill >= 60 && engine.field_70165_t > 5.0) || engineHome());
                });
                next(0);
                return;

            case 16:
                if (!watchDone) return;
                onServer(this::checkFrozen);
                next(400); // 20 seconds
                return;

            case 17:
                onServer(this::checkStillFrozenThenWalk);
                next(40);
                return;

            case 18:
                armWatch();
                onServer(() -> {
                    refind();
                    legStartTick = world().func_82737_E();
                    startWatch(80 * 50, this::engineHome);
                });
                next(0);
                return;

            case 19:
                if (!watchDone) return;
                onServer(() -> checkHome("trip 2, after walking towards it"));
                next(10);
                return;

            // --- round trip 3: the player walks away while the train is out there ---

            case 20:
                report.add("--- round trip 3: the player leaves the Nether while the train is on its way home");
                mc.field_71474_y.field_151451_c = 16;
                onServer(this::walkToA);
                next(100);
                return;

            case 21:
                departStart();
                return;

            case 22:
                departCheck();
                return;

            case 23:
                if (!watchDone) return;
                onServer(() -> {
                    checkRiderOff();
                    power(B_X - 2, LINE_Z + 2);
                });
                next(20);
                return;

            case 24:
                // Start the return trip, and confirm it is in flight before anyone leaves.
                onServer(() -> {
                    clearRedstone(B_X - 2, LINE_Z + 2);
                    checkSentBack();
                });
                // 60 ticks, three seconds, so the train is moving before the player leaves.
                next(60);
                return;

            case 25:
                // The player spends 20 seconds in the Overworld.
                onServer(this::leaveNether);
                // 20 * 20 = 400 ticks, 20 seconds.
                next(20 * 20);
                return;

            case 26:
                onServer(this::checkNetherAwayAndReturn);
                next(1);
                return;

            case 27:
                armWatch();
                // 30 * 20 = 600 ticks, 30 seconds for the Nether to load the train again. The
                // watch is done on the first tick the engine is found, recording where it is and
                // its fuel.
                onServer(() -> startWatch(30 * 20, () -> {
                    if (engine == null) return false;
                    returnX = engine.field_70165_t;
                    returnFuel = fuel(engine);
                    return true;
                }));
                next(0);
                return;

            case 28:
                if (!watchDone) return;
                armWatch();
                onServer(this::checkTrainWaitedThenWatch);
                next(0);
                return;

            case 29:
                if (!watchDone) return;
                onServer(() -> checkHome("trip 3, after coming back"));
                next(10);
                return;

            default:
                finish();
        }
    }

    private synchronized void armWatch() {
        // Only the done flag is reset, on the client thread, before the server task starts the
        // next watch. Without this, the waiting step could see the previous watch's done flag and
        // move on at once. The timed-out flag is left alone because checkRiderOff and
        // checkTrainWaitedThenWatch read the result of the watch before.
        watch = null;
        watchDone = false;
    }

    // --- the line ---

    /** Remembers where the player stands in the Overworld and moves them to the Nether, beside station A. */
    private void goToNether() {
        EntityPlayerMP player = player();
        overworldX = player.field_70165_t;
        overworldY = player.field_70163_u;
        overworldZ = player.field_70161_v;
        WorldServer nether = MinecraftServer.func_71276_C()
            .func_71218_a(-1);
        // The player lands at x 3.5, z -1.5, on the platform two blocks off the track beside A.
        // The Overworld spot is kept for leaveNether.
        MinecraftServer.func_71276_C()
            .func_71203_ab()
            .transferPlayerToDimension(
                player,
                -1,
                new Placer(nether, A_X + 2.5 + 1.0, RY, PLATFORM_Z + 0.5));
    }

    private void build() {
        WorldServer world = world();

        // Load the chunks under the line first.
        for (int cx = -1; cx <= 12; cx++) for (int cz = -1; cz <= 0; cz++) world.func_72964_e(cx, cz);

        // A stone tunnel around the line, hollow from track level up.
        for (int x = -3; x <= B_X + 3; x++) {
            for (int y = RY - 2; y <= RY + 4; y++) {
                for (int z = -4; z <= 4; z++) {
                    // The shell is one block thick. Air fills x -2..203, y 70..73, z -3..3,
                    // leaving stone at x -3 and 204, at y 68, 69 and 74, and at z -4 and 4.
                    boolean air = x > A_X - 3 && x < B_X + 3
                        && y >= RY
                        && y <= RY + 3
                        && Math.abs(z - LINE_Z) <= 3;
                    world.func_147465_d(x, y, z, air ? Blocks.field_150350_a : Blocks.field_150348_b, 0, 2);
                }
            }
        }

        // 200 blocks of rail from A to B.
        for (int x = A_X + 1; x < B_X; x++) {
            world.func_147449_b(x, RY, LINE_Z, Blocks.field_150448_aq);
        }

        // B's activator rail, powered from below, puts the rider off; stone behind it ends the line.
        world.func_147449_b(B_X - 1, RY - 1, LINE_Z, Blocks.field_150451_bX);
        world.func_147449_b(B_X - 1, RY, LINE_Z, Blocks.field_150408_cc);
        // Without this stone the tunnel's air would go on to x 203, past the last rail.
        world.func_147449_b(B_X, RY, LINE_Z, Blocks.field_150348_b);

        // One dispenser with 16 coal at each station.
        dispenser(world, A_X, LINE_Z, /* facing east, down the track */ 5);
        dispenser(world, B_X - 2, LINE_Z + 1, /* facing north, onto the track */ 2);

        // The train: an engine at A with an empty wagon behind it.
        engine = new EntityMinecartFurnace(world, A_X + 1.5, RY + 0.5, LINE_Z + 0.5);
        world.func_72838_d(engine);
        wagon = new EntityMinecartEmpty(world, A_X + 2.9, RY + 0.5, LINE_Z + 0.5);
        world.func_72838_d(wagon);

        // Bit 8 of a rail's metadata is its powered flag.
        report.add("line built: rails x " + (A_X + 1) + ".." + (B_X - 1)
            + " (" + (B_X - 1 - A_X) + " blocks), activator rail powered="
            + ((world.func_72805_g(B_X - 1, RY, LINE_Z) & 8) != 0));
    }

    private void dispenser(WorldServer world, int x, int z, int facing) {
        world.func_147449_b(x, RY, z, Blocks.field_150367_z);
        world.func_72921_c(x, RY, z, facing, 2);
        TileEntityDispenser contents = (TileEntityDispenser) world.func_147438_o(x, RY, z);
        contents.func_70299_a(0, new ItemStack(Items.field_151044_h, 16));
    }

    // --- driving ---

    /** Seats the player in the wagon at A and powers A's dispenser. */
    private void departStart() {
        onServer(() -> {
            refind();
            EntityPlayerMP player = player();
            player.field_71135_a
                .func_147364_a(wagon.field_70165_t, wagon.field_70163_u + 0.5, wagon.field_70161_v, -90f, 10f);
            player.func_70078_a(wagon);
            power(A_X - 1, LINE_Z);
        });
        next(20);
    }

    /** Checks that the train left A with the rider aboard, then watches it out to B. */
    private void departCheck() {
        armWatch();
        onServer(() -> {
            clearRedstone(A_X - 1, LINE_Z);
            refind();
            check(player().field_70154_o == wagon, "the rider sits in the wagon as it leaves A");
            check(
                engine.field_94111_a > 0,
                "station A's dispenser sent the engine towards B (push x " + fmt(engine.field_94111_a) + ")");
            legStartTick = world().func_82737_E();
            // B_X - 1.25 = 199.75, just before the activator rail block at x 200. The 20 still
            // ticks mean the train has come to rest there.
            startWatch(80 * 50, () -> wagon != null && wagon.field_70165_t > B_X - 1.25 && wagonStill >= 20);
        });
        next(0);
    }

    /** The train reached B, and the activator rail put the rider off beside the track. */
    private void checkRiderOff() {
        refind();
        long ticks = world().func_82737_E() - legStartTick;
        if (watchTimedOut) {
            check(false, "the train reached B (wagon at x " + fmt(wagon.field_70165_t) + " after " + ticks + " ticks)");
            return;
        }
        // Average speed over the leg.
        double perTick = 196.6 / Math.max(1, ticks);
        report.add(
            "  out to B in " + ticks + " ticks, " + fmt(perTick) + " blocks a tick on average (engine pushing the wagon); engine fuel "
                + fuel(engine));

        EntityPlayerMP player = player();
        check(player.field_70154_o == null, "the activator rail put the rider off at B");
        check(
            Math.abs(player.field_70161_v - (LINE_Z + 0.5)) >= 0.9,
            "the rider stands beside the track (" + fmt(Math.abs(player.field_70161_v - (LINE_Z + 0.5))) + " blocks off it)");
    }

    /** With the old parked-cart rule, B's dispenser only refuels the engine and leaves its push alone. */
    private void checkNotSentBack() {
        refind();
        report.add("  the old rule (stored motion only): engine push x " + fmt(engine.field_94111_a)
            + ", fuel " + fuel(engine) + " (the dispenser only added fuel)");
        check(engine.field_94111_a > 0, "reproduced: with the old rule the dispenser cannot send the engine back");
    }

    /** With the fixed rule, B's dispenser sends the engine back towards A. */
    private void checkSentBack() {
        refind();
        check(
            engine.field_94111_a < 0,
            "station B's dispenser sent the engine back towards A (push x " + fmt(engine.field_94111_a) + ")");
    }

    /** The engine has stood still at A for a second. */
    private boolean engineHome() {
        refindIfStale();
        // The engine starts at x 1.5, so any x below 2.2 counts as at A.
        return engine != null && engine.field_70165_t < A_X + 2.2 && engineStill >= 20;
    }

    private void checkHome(String what) {
        refind();
        long ticks = world().func_82737_E() - legStartTick;
        boolean home = engine != null && engine.field_70165_t < A_X + 2.2;
        check(
            home,
            what + ": the engine is home at A (x " + (engine == null ? "-" : fmt(engine.field_70165_t)) + ", "
                + ticks
                + " ticks)");
        if (engine != null && wagon != null) {
            double gap = engine.func_70032_d(wagon);
            check(
                wagon.field_70165_t > engine.field_70165_t && gap >= 0.9 && gap <= 2.6 && onRail(wagon),
                what + ": the wagon came along, behind the engine on the rail (gap " + fmt(gap) + ")");
            report.add("  " + what + ": engine fuel left " + fuel(engine));
        }
    }

    /** At view distance 10 the empty train is expected to stop at the edge of the loaded area. */
    private void checkFrozen() {
        refind();
        if (engineHome()) {
            check(
                false,
                "with view distance 10 the train stopped at the edge of the loaded area (it got home instead)");
            return;
        }
        frozenX = engine.field_70165_t;
        frozenFuel = fuel(engine);
        int viewDistance = MinecraftServer.func_71276_C()
            .func_71203_ab()
            .func_72395_o();
        report.add("  view distance " + viewDistance + "; the player is at x " + fmt(player().field_70165_t)
            + "; the engine stopped at x " + fmt(frozenX)
            + ", " + fmt(player().field_70165_t - frozenX) + " blocks from the player, fuel " + frozenFuel);
        // The stop must lie between x 20 and 161, clear of both stations.
        check(
            frozenX > A_X + 20 && frozenX < B_X - 40,
            "with view distance 10 the empty train stops at the edge of the loaded area, away from both stations");
    }

    /**
     * The stopped train must still be where it was, with the same fuel and its wagon beside it; then the
     * player moves to the middle of the line.
     */
    private void checkStillFrozenThenWalk() {
        refind();
        check(
            Math.abs(engine.field_70165_t - frozenX) < 0.05,
            "20 seconds later it still waits there (x " + fmt(engine.field_70165_t) + ")");
        check(fuel(engine) == frozenFuel, "and burnt no fuel while it waited (" + frozenFuel + " -> " + fuel(engine) + ")");
        double gap = engine.func_70032_d(wagon);
        check(gap >= 0.9 && gap <= 2.6, "its wagon waits with it (gap " + fmt(gap) + ")");
        player().field_71135_a
            .func_147364_a(100.5, RY, LINE_Z - 1.5, 90f, 0f);
        report.add("  the player walks to x 100, the middle of the line");
    }

    /** Notes where the train is and sends the player back to where they stood in the Overworld. */
    private void leaveNether() {
        refind();
        leftX = engine.field_70165_t;
        leftFuel = fuel(engine);
        report.add("  the player leaves for the Overworld; the train is at x " + fmt(leftX) + ", fuel "
            + leftFuel);
        WorldServer overworld = MinecraftServer.func_71276_C()
            .func_71218_a(0);
        MinecraftServer.func_71276_C()
            .func_71203_ab()
            .transferPlayerToDimension(player(), 0, new Placer(overworld, overworldX, overworldY, overworldZ));
        // The train is looked up again once the player is back.
        engine = null;
        wagon = null;
    }

    /**
     * With nobody in the Nether no furnace cart may be loaded there; then the player returns to the Nether
     * at B.
     */
    private void checkNetherAwayAndReturn() {
        WorldServer nether = DimensionManager.getWorld(-1);
        int carts = 0;
        if (nether != null) {
            for (Object o : nether.field_72996_f) {
                if (o instanceof EntityMinecartFurnace) carts++;
            }
        }
        report.add("  20 seconds in the Overworld: Nether world "
            + (nether == null ? "unloaded" : "still loaded, " + nether.field_73059_b.func_73152_e() + " chunks")
            + ", furnace carts loaded there: " + carts);
        check(carts == 0, "with nobody in the Nether the train is unloaded, not running on");

        // The player returns at x 197.5, z -1.5, on the platform beside B.
        WorldServer target = MinecraftServer.func_71276_C()
            .func_71218_a(-1);
        MinecraftServer.func_71276_C()
            .func_71203_ab()
            .transferPlayerToDimension(
                player(),
                -1,
                new Placer(target, B_X - 3.5, RY, PLATFORM_Z + 0.5));
    }

    /**
     * Back in the Nether, at B. The train must be there, waiting where it stopped, with its fuel intact;
     * then it is watched on its way home.
     */
    private void checkTrainWaitedThenWatch() {
        if (watchTimedOut) {
            check(false, "the train is back when the Nether loads again");
            // With the train missing, a one-tick watch that is done at once lets step 29 run
            // checkHome and record its failures instead of stalling until the watchdog.
            startWatch(1, () -> true);
            return;
        }
        report.add("  back in the Nether at B: the train loaded at x " + fmt(returnX) + ", fuel "
            + returnFuel);
        check(
            Math.abs(returnX - leftX) < 3.0,
            "the train waited where it was while the Nether was empty (left at x " + fmt(leftX)
                + ", found at " + fmt(returnX) + ")");
        // Up to 99 fuel may be lost and up to 3 blocks of drift are allowed between leaving and
        // coming back.
        check(leftFuel - returnFuel < 100, "and kept its fuel (" + leftFuel + " -> " + returnFuel + ")");

        legStartTick = world().func_82737_E();
        startWatch(80 * 50, this::engineHome);
    }

    private void walkToA() {
        player().field_71135_a.func_147364_a((double) A_X + 3.5, RY, PLATFORM_Z + 0.5, -90f, 0f);
    }

    // --- a condition that is allowed to take several ticks to become true ---

    private interface Watch {

        boolean done();
    }

    private void startWatch(int limitTicks, Watch done) {
        watchTicks = 0;
        watchLimit = limitTicks;
        watchTimedOut = false;
        engineStill = 0;
        wagonStill = 0;
        lastEngineX = Double.NaN;
        lastWagonX = Double.NaN;
        watchDone = false;
        // The watch is published last, after its counters and flags are reset, since the server
        // tick runs any non-null watch.
        watch = done;
    }

    private void trackStillness() {
        refindIfStale();
        if (engine != null) {
            // The first watched tick compares against NaN, which is never below 0.005, so the
            // count starts at zero. A cart that moves less than 0.005 blocks in a tick counts as
            // still; 20 such ticks are one second.
            engineStill = Math.abs(engine.field_70165_t - lastEngineX) < 0.005 ? engineStill + 1 : 0;
            lastEngineX = engine.field_70165_t;
        }
        if (wagon != null) {
            wagonStill = Math.abs(wagon.field_70165_t - lastWagonX) < 0.005 ? wagonStill + 1 : 0;
            lastWagonX = wagon.field_70165_t;
        }
    }

    /** The train lives in the Nether, so that is where it is asked after. */
    private void refind() {
        WorldServer world = DimensionManager.getWorld(-1);
        engine = null;
        wagon = null;
        if (world == null) return;
        for (Object o : world.field_72996_f) {
            Entity entity = (Entity) o;
            if (entity.field_70128_L) continue;
            // Only carts within a block of the track centre z 0.5 count. If several match, the
            // last one in the entity list wins. When the Nether is not loaded, both stay null.
            if (Math.abs(entity.field_70161_v - (LINE_Z + 0.5)) > 1.0) continue;
            if (entity instanceof EntityMinecartFurnace) engine = (EntityMinecartFurnace) entity;
            else if (entity instanceof EntityMinecartEmpty) wagon = (EntityMinecartEmpty) entity;
        }
    }

    /**
     * Looks the train up again only when a stored cart is gone or no longer the world's entity with its id,
     * for example after the Nether unloaded and loaded again.
     */
    private void refindIfStale() {
        WorldServer world = DimensionManager.getWorld(-1);
        // When the Nether is not loaded, the stored references are kept as they are.
        if (world == null) return;
        boolean stale = engine == null || engine.field_70128_L
            || world.func_73045_a(engine.func_145782_y()) != engine
            || wagon == null
            || wagon.field_70128_L
            || world.func_73045_a(wagon.func_145782_y()) != wagon;
        if (stale) refind();
    }

    // --- redstone, placed and removed by hand ---

    /** Powers a station's dispenser by placing a redstone block beside it. */
    private void power(int x, int z) {
        world().func_147449_b(x, RY, z, Blocks.field_150451_bX);
    }

    /**
     * Every power() must be followed by this before the same dispenser is powered again.
     */
    private void clearRedstone(int x, int z) {
        world().func_147468_f(x, RY, z);
    }

    // --- helpers ---

    private static int fuel(EntityMinecartFurnace engine) {
        NBTTagCompound tag = new NBTTagCompound();
        // Fuel is read from the cart's saved NBT under "Fuel".
        engine.func_70109_d(tag);
        return tag.func_74762_e("Fuel");
    }

    /** The Nether, where the line is. */
    private static WorldServer world() {
        return MinecraftServer.func_71276_C()
            .func_71218_a(-1);
    }

    private static boolean onRail(EntityMinecart cart) {
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        return BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)
            || BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z);
    }

    private static EntityPlayerMP player() {
        // This takes the first listed player, the only one in this single-player world, and throws
        // if nobody is in the list.
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b.get(0);
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // --- plumbing ---

    /** Moves the player to a fixed spot, without Nether-portal rules getting in the way. */
    private static final class Placer extends Teleporter {

        private final double x;
        private final double y;
        private final double z;

        Placer(WorldServer world, double x, double y, double z) {
            super(world);
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void func_77185_a(Entity entity, double originX, double originY, double originZ, float yaw) {
            entity.func_70012_b(x, y, z, yaw, 0f);
            // Motion is cleared so the player keeps no speed from the old spot.
            entity.field_70159_w = entity.field_70181_x = entity.field_70179_y = 0.0;
        }

        @Override
        public boolean func_77184_b(Entity entity, double originX, double originY, double originZ, float yaw) {
            func_77185_a(entity, originX, originY, originZ, yaw);
            return true;
        }

        @Override
        public boolean func_85188_a(Entity entity) {
            return true;
        }

        @Override
        public void func_85189_a(long worldTime) {}
    }

    private void onServer(Runnable action) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                // Exceptions are recorded here instead of reaching the server, but the client
                // steps carry on regardless.
                action.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement ste : t.getStackTrace()) {
                    report.add("    at " + ste);
                }
            }
        });
    }

    private void check(boolean ok, String message) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + message);
    }

    /**
     * The following step runs after afterTicks client ticks; 0 runs it on the next tick.
     */
    private void next(int afterTicks) {
        step++;
        wait = afterTicks;
    }

    private void finish() {
        step = -1;
        // The static rule flag is reset so that a run ending during trip 1 does not leave the old
        // rule on.
        FurnaceMinecartFuelHandler.oldParkedRuleForTest = false;
        // The render distance is restored only if step 1 recorded it.
        if (renderDistanceBefore > 0) mc.field_71474_y.field_151451_c = renderDistanceBefore;
        report.add(
            0,
            "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        // A failure to write the report is ignored, and the game still closes.
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {}

        // Deleting the marker keeps the next launch from running the test again. If deletion
        // fails, it is retried on exit.
        if (!marker.delete()) marker.deleteOnExit();

        // The world is left before the game closes.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
