package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.FurnaceMinecartTrainAccess;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.block.BlockRailBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartEmpty;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Self-test of train locomotion on a rail course (client side).
 *
 * <p>Two trains run on two identical courses laid side by side: train A is one
 * furnace engine with three wagons, the player riding the last one; train B is
 * two engines with two wagons. Throughout the ride every cart is checked to be
 * on rail and the distance between neighbours is recorded; at the end the
 * arrival, the trains' shape and the ownership of each wagon by exactly one
 * engine are checked.
 *
 * <p>Opt-in: dropping the marker file {@code btb_traincourse_devtest.txt} into
 * the run directory makes this class register on the client. It boots the game
 * into a creative test world, runs the scenario, writes
 * {@code btb_traincourse_report.txt} into the run directory and shuts the game
 * down. The control flow is a step machine on client ticks, with all world
 * changes scheduled onto the server thread via {@code ServerThreadUtil}.
 */
@SideOnly(Side.CLIENT)
public final class TrainCourseDevTest {

    private static final String MARKER = "btb_traincourse_devtest.txt";
    private static final String REPORT = "btb_traincourse_report.txt";
    private static final String WORLD = "btbtraincoursetest";

    /** Client ticks one step may take before the watchdog gives up. */
    private static final int WATCHDOG_TICKS = 40 * 60;
    /** Client ticks the trains get to run the course. */
    private static final int RUN_TICKS = 14 * 40;

    /** Smallest allowed distance between neighbouring carts. */
    private static final double MIN_GAP = 0.8D;
    /** Largest allowed distance between neighbouring carts. */
    private static final double MAX_GAP = 2.6D;

    private final Minecraft mc;
    private final File marker;
    /**
     * The report is appended to from both the client and the server thread and read by finish on
     * the client, hence the concurrent list.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    /**
     * Checks run on the server thread, while finish reads these totals on the client thread.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    private int step;
    private int wait;
    /**
     * Starting at -1 makes the very first tick count as a step change.
     */
    private int lastStep = -1;
    private int sameStepTicks;
    private int menuTicks;
    private int railY;
    private Run runA;
    private Run runB;
    private boolean monitoring;

    /** What the per-tick watch learned about one train's run. */
    private static final class Run {

        final String name;
        final EntityMinecart[] train;
        /** Indices of the engines in the train. */
        final int[] engines;
        final List<int[]> course;

        int offRailTicks;
        String firstOffRail;
        /**
         * It starts at MAX_VALUE so the first measured gap replaces it.
         */
        double narrowest = Double.MAX_VALUE;
        double widest;
        int arrivedTick = -1;
        int ticks;

        Run(String name, EntityMinecart[] train, int[] engines, List<int[]> course) {
            this.name = name;
            this.train = train;
            this.engines = engines;
            this.course = course;
        }
    }

    private TrainCourseDevTest(File marker) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
            .bus()
            .register(new TrainCourseDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // step < 0 marks a finished test. finish sets it first, so later ticks do nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (step == lastStep) {
            sameStepTicks++;
            // This count also runs while a step is waiting, so every wait has to stay below
            // WATCHDOG_TICKS. RUN_TICKS is 560 ticks, against a limit of 2400.
            if (sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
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
            for (StackTraceElement e : t.getStackTrace()) {
                report.add("    at " + e);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Step 0 waits for the main menu, and menuTicks only counts ticks spent on it.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // The menu gets 40 ticks, about two seconds, before the world is created.
                if (++menuTicks < 40) {
                    return;
                }
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(
                        8282L,
                        WorldSettings.GameType.CREATIVE,
                        false,
                        false,
                        WorldType.field_77138_c).func_77166_b());
                next(0);
                return;
            case 1:
                // This waits until the world and the player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                next(40);
                return;
            case 2:
                onServer(this::buildAndStart);
                // The run time is counted from scheduling, so it includes the tick on which the
                // courses are built.
                next(RUN_TICKS);
                return;
            case 3:
                onServer(this::checkRuns);
                // checkRuns appends to the report on the server thread, and 10 ticks pass before
                // finish writes the report.
                next(10);
                return;
            default:
                finish();
        }
    }

    /** Cells of one course: straights, two zigzags, a ramp up and down, a detour south and back. */
    private static List<int[]> courseCells(int x0, int y0, int z0) {
        // For an origin (x0, y0, z0) this gives 116 cells ending at (x0 + 83, y0, z0). The two
        // zigzags and the detour each return to z0, and the two ramps return to y0.
        List<int[]> cells = new ArrayList<int[]>();
        int[] p = new int[] { x0, y0, z0 };
        cells.add(p.clone());

        // Lead-in straight.
        east(cells, p, 12);

        // Zigzag south-east, 8 steps.
        for (int i = 0; i < 8; i++) {
            east(cells, p, 1);
            south(cells, p, 1);
        }
        east(cells, p, 6);

        // ...a zigzag back north-east...
        for (int i = 0; i < 8; i++) {
            east(cells, p, 1);
            north(cells, p, 1);
        }
        east(cells, p, 5);

        // ...a ramp up three blocks...
        for (int i = 0; i < 3; i++) {
            // The cell is added before y rises, so the three ramp cells sit at y0, y0 + 1 and y0 +
            // 2, and the straight after them is at y0 + 3.
            p[0]++;
            cells.add(p.clone());
            p[1]++;
        }
        east(cells, p, 5);

        // ...a ramp down three blocks...
        for (int i = 0; i < 3; i++) {
            // Here y drops before the cell is added, which gives ramp cells at y0 + 2, y0 + 1 and
            // y0.
            p[0]++;
            p[1]--;
            cells.add(p.clone());
        }
        east(cells, p, 5);

        // ...a detour south, east and back north...
        south(cells, p, 8);
        east(cells, p, 8);
        north(cells, p, 8);

        // ...and the final straight.
        east(cells, p, 20);
        return cells;
    }

    private static void east(List<int[]> cells, int[] p, int n) {
        for (int i = 0; i < n; i++) {
            p[0]++;
            cells.add(p.clone());
        }
    }

    private static void south(List<int[]> cells, int[] p, int n) {
        for (int i = 0; i < n; i++) {
            p[2]++;
            cells.add(p.clone());
        }
    }

    private static void north(List<int[]> cells, int[] p, int n) {
        for (int i = 0; i < n; i++) {
            p[2]--;
            cells.add(p.clone());
        }
    }

    private static void layCourse(WorldServer world, List<int[]> course) {
        for (int[] c : course) {
            world.func_147449_b(c[0], c[1] - 1, c[2], Blocks.field_150348_b);
            world.func_147449_b(c[0], c[1], c[2], Blocks.field_150448_aq);
        }
        // A stone buffer past the last rail.
        int[] end = course.get(course.size() - 1);
        // The buffer is two blocks high, at rail level and one above, just past the last rail, so
        // the lead cart cannot run off the end.
        world.func_147449_b(end[0] + 1, end[1], end[2], Blocks.field_150348_b);
        world.func_147449_b(end[0] + 1, end[1] + 1, end[2], Blocks.field_150348_b);
    }

    /** Server side: lay both courses, place both trains and fuel their engines. */
    private void buildAndStart() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        int pz = MathHelper.func_76128_c(player.field_70161_v);
        railY = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);

        // Both courses start 30 blocks west of the player, at the level of its feet. The z offsets
        // 6 and 40 keep them apart even with A's 8-block detour south, since A reaches at most pz
        // + 14.
        List<int[]> courseA = courseCells(px - 30, railY, pz + 6);
        List<int[]> courseB = courseCells(px - 30, railY, pz + 40);
        layCourse(world, courseA);
        layCourse(world, courseB);

        // Train A: one engine in front, three wagons behind it.
        EntityMinecart[] trainA = { furnace(world, courseA.get(8)), wagon(world, courseA.get(6)),
            wagon(world, courseA.get(4)), wagon(world, courseA.get(2)) };
        // Train B: two coupled engines, two wagons behind.
        EntityMinecart[] trainB = { furnace(world, courseB.get(8)), furnace(world, courseB.get(6)),
            wagon(world, courseB.get(4)), wagon(world, courseB.get(2)) };
        // The carts stand on cells 8, 6, 4 and 2 of the lead-in straight, with the engines at the
        // east end. Neighbours therefore start 2.0 blocks apart, inside MIN_GAP..MAX_GAP. engines
        // lists the engine indices, and every later index is a wagon.
        runA = new Run("A (1 engine, 3 wagons, player in the last)", trainA, new int[] { 0 }, courseA);
        runB = new Run("B (2 engines, 2 wagons)", trainB, new int[] { 0, 1 }, courseB);

        // Seat the player in A's last wagon, holding coal and facing east.
        player.func_70078_a(trainA[3]);
        // Fuelling uses what the player holds, so the coal goes into the selected hotbar slot
        // before the engines are used.
        player.field_71071_by.func_70299_a(
            player.field_71071_by.field_70461_c,
            new ItemStack(Items.field_151044_h, 8));
        player.field_70177_z = -90.0F;

        // Fuel every engine as the player, which starts the trains.
        trainA[0].func_130002_c(player);
        trainB[0].func_130002_c(player);
        trainB[1].func_130002_c(player);

        report.add("--- two courses of " + courseA.size() + " rails, rail y " + railY);
        // This is set last so the server-tick watch never sees runA or runB unset. The watch and
        // this method both run on the server thread.
        monitoring = true;
    }

    private EntityMinecartFurnace furnace(WorldServer world, int[] c) {
        EntityMinecartFurnace cart = new EntityMinecartFurnace(
            world,
            c[0] + 0.5D,
            c[1] + 0.5D,
            c[2] + 0.5D);
        world.func_72838_d(cart);
        return cart;
    }

    private EntityMinecartEmpty wagon(WorldServer world, int[] c) {
        EntityMinecartEmpty cart = new EntityMinecartEmpty(world, c[0] + 0.5D, c[1] + 0.5D, c[2] + 0.5D);
        world.func_72838_d(cart);
        return cart;
    }

    // ------------------------------------------------------------------
    // Ride watch and evaluation — on-rail and spacing, continuously
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !monitoring) {
            return;
        }
        watch(runA);
        watch(runB);
    }

    private static void watch(Run run) {
        run.ticks++;
        for (int i = 0; i < run.train.length; i++) {
            EntityMinecart cart = run.train[i];
            if (!onRail(cart)) {
                // This counts cart-ticks, not ticks: two carts off the rails in the same tick add
                // 2.
                run.offRailTicks++;
                if (run.firstOffRail == null) {
                    run.firstOffRail = "cart " + i
                        + " at tick "
                        + run.ticks
                        + " ("
                        + fmt(cart.field_70165_t)
                        + ", "
                        + fmt(cart.field_70163_u)
                        + ", "
                        + fmt(cart.field_70161_v)
                        + ")";
                }
            }
            if (i > 0) {
                // This is the straight-line distance between cart centres, so on zigzags and ramps
                // it is shorter than the distance along the rails.
                double gap = run.train[i - 1].func_70032_d(cart);
                run.narrowest = Math.min(run.narrowest, gap);
                run.widest = Math.max(run.widest, gap);
            }
        }
        int[] end = run.course.get(run.course.size() - 1);
        // The run has arrived once the lead engine is within one block of the last rail's x and
        // within one block of its z centre. arrivedTick keeps the first such tick. Because ticks
        // is bumped before this check, that value is at least 1, so arrivedTick > 0 means the
        // train arrived.
        if (run.arrivedTick < 0 && run.train[0].field_70165_t >= end[0] - 1.0D
            && Math.abs(run.train[0].field_70161_v - (end[2] + 0.5D)) < 1.0D) {
            run.arrivedTick = run.ticks;
        }
    }

    /** Server side: both rides are over — evaluate and drop the player. */
    private void checkRuns() {
        monitoring = false;
        EntityPlayerMP player = player();
        // This is compared before the dismount below, so it reflects the state at the end of the
        // ride.
        boolean stillMounted = player.field_70154_o == runA.train[3];
        check(stillMounted, "the player still rides the last wagon of train A");
        if (player.field_70154_o != null) {
            player.func_70078_a(null);
        }

        checkRun(runA);
        checkRun(runB);
    }

    private void checkRun(Run run) {
        report.add(
            "  train " + run.name
                + ": arrived after "
                + run.arrivedTick
                + " of "
                + run.ticks
                + " ticks; gaps "
                + fmt(run.narrowest)
                + ".."
                + fmt(run.widest));
        check(
            run.offRailTicks == 0,
            "train " + run.name
                + ": no cart ever left the rails"
                + (run.firstOffRail == null ? "" : " (first: " + run.firstOffRail + ")"));
        check(
            run.narrowest >= MIN_GAP && run.widest <= MAX_GAP,
            "train " + run.name
                + ": neighbours always "
                + MIN_GAP
                + ".."
                + MAX_GAP
                + " blocks apart ("
                + fmt(run.narrowest)
                + ".."
                + fmt(run.widest)
                + ")");
        check(run.arrivedTick > 0, "train " + run.name + ": the lead engine reached the stop");

        // Every cart is alive and within reach of the lead engine for its place in the train.
        boolean wellFormed = true;
        for (int i = 1; i < run.train.length; i++) {
            // The bound grows by 1.4 per place plus 1.5, measured straight from the lead engine:
            // 2.9 blocks for cart 1, 4.3 for cart 2 and 5.7 for cart 3.
            wellFormed &= !run.train[i].field_70128_L
                && run.train[0].func_70032_d(run.train[i]) <= i * 1.4D + 1.5D;
        }
        check(wellFormed, "train " + run.name + ": every cart stands behind the engine at the stop");

        // Only wagons are checked, each one against every engine. In B, wagons 2 and 3 are checked
        // against engines 0 and 1, and a count of 0 or 2 fails.
        for (int i = run.engines.length; i < run.train.length; i++) {
            int owns = 0;
            for (int engine : run.engines) {
                // A failed cast lands in onServer's catch and is reported there.
                FurnaceMinecartTrainAccess flag = (FurnaceMinecartTrainAccess) run.train[engine];
                if (flag.btb$isActiveTrainMember(run.train[i])) {
                    owns++;
                }
            }
            check(
                owns == 1,
                "train " + run.name + ": wagon " + i + " still belongs to exactly one engine (" + owns + ")");
        }
    }

    private static boolean onRail(EntityMinecart cart) {
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        // The block below is also accepted, so a cart whose floored y sits one block above its
        // rail cell still counts as on rail.
        return BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)
            || BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z);
    }

    private static EntityPlayerMP player() {
        // This takes the first entry of the server's player list, which in this single-player
        // world is the local player.
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b
            .get(0);
    }

    private static String fmt(double d) {
        return String.format("%.2f", d);
    }

    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    report.add("    at " + e);
                }
            }
        });
    }

    private void check(boolean condition, String what) {
        (condition ? passed : failed).incrementAndGet();
        report.add((condition ? "PASS " : "FAIL ") + what);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        // The result line goes at the top, above everything collected so far.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception e) {
            // Writing the report is best effort.
        }
        // Removing the marker keeps the next launch from running the test again. If deleting fails
        // now, it is retried at exit.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The world is left only if one is loaded; the game then shuts down either way.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
