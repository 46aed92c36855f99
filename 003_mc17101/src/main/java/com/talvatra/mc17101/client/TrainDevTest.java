package com.talvatra.mc17101.client;

import com.talvatra.mc17101.access.FurnaceMinecartFuelAccess;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkEvent;

/**
 * Automated test of trains — engines pulling coupled wagons along rails,
 * activator-rail ejection and unloaded-chunk release.
 *
 * <p>Runs only when the file {@value #MARKER} exists in the game directory. It
 * creates a creative world, builds trains, rides a cart on a real client and
 * verifies the outcomes — on the server and on the player's own client. Writes
 * the result of every check into {@value #REPORT} and quits the game when it has
 * finished.
 */
@SideOnly(Side.CLIENT)
public final class TrainDevTest {

    private static final String MARKER = "btb_train_devtest.txt";
    private static final String REPORT = "btb_train_report.txt";
    private static final String WORLD = "btbtraintest";
    /** A stall longer than this fails the run instead of hanging it forever. */
    private static final int WATCHDOG_TICKS = 60 * 60;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Written from both the client thread and the server thread, through check() and onServer().
     * The copy-on-write list lets finish() iterate a snapshot while the server thread may still be
     * appending.
     */
    private final List<String> report = new CopyOnWriteArrayList<String>();
    /**
     * Atomic for the same reason: check() runs on both threads.
     */
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private int step;
    private int wait;
    private int lastStep = -1;
    private int sameStepTicks;

    private int menuTicks;
    private int baseX;
    private int railY;
    private int baseZ;
    private int trackEndX;
    /** Engines at the front, wagons behind. */
    private EntityMinecart[] trainA;
    private EntityMinecart[] trainB;
    private double[] startA;
    /** Start of the cruising-speed measurement of both trains. */
    private double speedFromA;
    private double speedFromB;
    private long speedFromTick;
    private double[] startB;
    private EntityMinecartEmpty ejectCart;
    private int ejectZ;
    private int edgeChunkX;
    private int edgeZ;
    private EntityMinecartFurnace edgeLoco;
    private EntityMinecartEmpty edgeWagon;
    private int edgeWagonId;
    /** The player's position on the server, read on the server thread. */
    private volatile double serverPlayerZ;
    /** Whether loads of the wagon's chunk are being watched. */
    private volatile boolean watchWagonChunk;
    private volatile int wagonChunkReloads;
    /** True if that chunk was loaded with BTB code on the stack. */
    private volatile boolean btbLoadedWagonChunk;

    private TrainDevTest(File marker) {
        this.marker = marker;
    }

    /** Registers the test on the chunk-load event and the client tick if the marker file exists. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        TrainDevTest test = new TrainDevTest(marker);
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /**
     * Watches loads of the wagon's chunk on the server, notes whether BTB code
     * was on the stack and records the stack of the first two loads.
     */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // Loads in a client world are ignored; only the server's count.
        if (!watchWagonChunk || event.world.field_72995_K) {
            return;
        }
        // Matches only the wagon's chunk, one chunk before the engine's. The shift floors, so an
        // edgeZ of -37 gives chunk Z -3.
        if (event.getChunk().field_76635_g != edgeChunkX - 1 || event.getChunk().field_76647_h != edgeZ >> 4) {
            return;
        }
        // The BTB flag is set on every load, before the report cap below, so a third or later load
        // is still caught.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : frames) {
            // This class is itself on the stack as the event handler, so its own frames must not
            // count as BTB code.
            if (frame.getClassName().startsWith("com.talvatra")
                    && !frame.getClassName().equals(TrainDevTest.class.getName())) {
                btbLoadedWagonChunk = true;
            }
        }
        // Don't flood the report if something reloads it endlessly.
        if (++wagonChunkReloads > 2) {
            return;
        }
        report.add("  wagon chunk loaded again, by:");
        // Frames 0 and 1 are getStackTrace and this handler. At most 28 caller frames are kept per
        // load.
        for (int i = 2; i < Math.min(frames.length, 30); i++) {
            report.add("    at " + frames[i]);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // step is -1 once finish() has run. Only the END phase is used, so advance() runs at most
        // once per client tick.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (step != lastStep) {
            lastStep = step;
            sameStepTicks = 0;
        } else if (++sameStepTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
            finish();
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            // Any client-side exception ends the run with its trace in the report. Server-side
            // exceptions are recorded by onServer and the run goes on.
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    /** One step per call; the ticks to wait before the next step live in {@link #wait}. */
    private void advance() {
        switch (step) {
            case 0:
                // Wait for the title screen, then create a fresh world.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                            WORLD,
                            WORLD,
                            new WorldSettings(8181L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77138_c)
                                    .func_77166_b());
                    next(0);
                }
                break;
            case 1:
                // The world and player exist and no screen, loading or otherwise, is open.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                    next(40);
                }
                break;
            case 2:
                // onServer only queues the task. The wait given to next() must be long enough for
                // the server to have run it before the next step reads its results. Waits count
                // client ticks.
                onServer(this::buildRunningTrains);
                next(180);
                break;
            case 3:
                onServer(() -> {
                    speedFromA = trainA[0].field_70165_t;
                    speedFromB = trainB[0].field_70165_t;
                    speedFromTick = trainA[0].field_70170_p.func_82737_E();
                });
                next(20);
                break;
            case 4:
                onServer(this::checkRunningTrains);
                next(10);
                break;
            case 5:
                onServer(this::rideOverActivatorRail);
                next(80);
                break;
            case 6:
                onServer(this::checkEjectionOnServer);
                next(5);
                break;
            case 7: {
                // Read from the client's own player on the client thread; serverPlayerZ was stored
                // by step 6.
                boolean dismounted = mc.field_71439_g.field_70154_o == null;
                check(dismounted, "the rider's own client is off the cart");
                // The track's centre line is ejectZ + 0.5. A rider still on or over the track
                // would be less than one block from it.
                double clientOffset = Math.abs(mc.field_71439_g.field_70161_v - (ejectZ + 0.5));
                check(
                        clientOffset >= 1.0,
                        "the rider's own client stands beside the track: " + fmt(clientOffset)
                                + " blocks from its centre line (server " + fmt(Math.abs(serverPlayerZ - (ejectZ + 0.5)))
                                + ")");
                onServer(this::goToEdgeSite);
                next(60);
                break;
            }
            case 8:
                onServer(this::buildEdgeTrain);
                next(60);
                break;
            case 9:
                onServer(this::leaveEdgeTrain);
                next(100);
                break;
            case 10:
                // Two checks 80 ticks apart show the wagon's chunk stays unloaded, not merely that
                // it has not reloaded yet.
                onServer(() -> checkEdgeTrain("100 ticks"));
                next(80);
                break;
            case 11:
                onServer(() -> checkEdgeTrain("180 ticks"));
                next(10);
                break;
            default:
                finish();
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Server side
    // ---------------------------------------------------------------------

    /**
     * Builds two parallel tracks with a train on each: A a lone engine hauling
     * three wagons, B two engines hauling two wagons. The engines are fuelled
     * with coal from the player's hand.
     */
    private void buildRunningTrains() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        // The rail sits at the player's feet level, on a stone bed one block below.
        railY = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
        baseZ = MathHelper.func_76128_c(player.field_70161_v);
        // The track runs from 40 blocks behind the player to 60 ahead, 101 rails inclusive. The
        // trains start 30 to 36 blocks behind the player.
        baseX = px - 40;
        trackEndX = px + 60;
        buildRail(world, baseX, trackEndX, baseZ + 6);
        buildRail(world, baseX, trackEndX, baseZ + 12);
        // Engines at the front, wagons behind.
        trainA = new EntityMinecart[] {
            furnace(world, baseX + 10, baseZ + 6),
            wagon(world, baseX + 8, baseZ + 6),
            wagon(world, baseX + 6, baseZ + 6),
            wagon(world, baseX + 4, baseZ + 6)
        };
        trainB = new EntityMinecart[] {
            furnace(world, baseX + 10, baseZ + 12),
            furnace(world, baseX + 8, baseZ + 12),
            wagon(world, baseX + 6, baseZ + 12),
            wagon(world, baseX + 4, baseZ + 12)
        };
        startA = positions(trainA);
        startB = positions(trainB);
        // Coal in hand, to fuel the engines.
        player.field_71071_by.func_70299_a(
                player.field_71071_by.field_70461_c, new ItemStack(Items.field_151044_h, 8));
        // Face along the track, toward +X.
        player.field_70177_z = -90.0F;
        // Engines are fuelled only after positions() has recorded the start positions.
        trainA[0].func_130002_c(player);
        trainB[0].func_130002_c(player);
        trainB[1].func_130002_c(player);
        report.add("--- trains built at x " + baseX + ".." + trackEndX + ", rail y " + railY);
    }

    /**
     * Checks both trains after they have run a while, and the cruising speeds
     * measured since the speed samples were taken.
     */
    private void checkRunningTrains() {
        checkTrain("A (1 engine, 3 wagons)", trainA, startA, new int[] {0});
        checkTrain("B (2 engines, 2 wagons)", trainB, startB, new int[] {0, 1});
        // Ticks come from the server world clock, so the speed does not depend on how many client
        // ticks passed. The floor of 1 avoids dividing by zero if the clock has not moved.
        long ticks = Math.max(1L, trainA[0].field_70170_p.func_82737_E() - speedFromTick);
        double speedA = (trainA[0].field_70165_t - speedFromA) / ticks;
        double speedB = (trainB[0].field_70165_t - speedFromB) / ticks;
        report.add("  cruising speeds measured over " + ticks + " server ticks");
        // Expected: about 0.30 blocks a tick for one engine, about 0.38 for two.
        check(
                speedA >= 0.28 && speedA <= 0.32,
                "a lone engine cruises at about 0.30 blocks a tick, 6 m/s (" + fmt(speedA) + ")");
        check(
                speedB >= 0.36 && speedB <= 0.40,
                "two engines cruise about 30% faster, 7.8 m/s (" + fmt(speedB) + ")");
    }

    private void checkTrain(String name, EntityMinecart[] train, double[] start, int[] engines) {
        StringBuilder where = new StringBuilder();
        boolean allMoved = true;
        boolean allOnRail = true;
        boolean allAlive = true;
        for (int i = 0; i < train.length; i++) {
            EntityMinecart cart = train[i];
            where.append(i == 0 ? "" : ", ").append(fmt(cart.field_70165_t));
            allMoved &= cart.field_70165_t - start[i] > 5.0;
            allOnRail &= onRail(cart);
            allAlive &= !cart.field_70128_L;
        }
        report.add("  train " + name + " x: " + where);
        check(allAlive, "train " + name + ": every cart still exists");
        check(allMoved, "train " + name + ": every cart travelled more than 5 blocks");
        check(allOnRail, "train " + name + ": every cart is on the rail");
        // The lead cart must not have run out of track yet.
        check(train[0].field_70165_t < trackEndX - 2, "train " + name + " had not yet run out of track");
        // Formation: gaps between neighbouring carts stay within bounds.
        double widest = 0;
        double narrowest = Double.MAX_VALUE;
        for (int i = 1; i < train.length; i++) {
            double gap = train[i - 1].func_70032_d(train[i]);
            widest = Math.max(widest, gap);
            narrowest = Math.min(narrowest, gap);
        }
        // Carts start 2 blocks apart (baseX + 4, 6, 8, 10). The gap is the straight-line distance
        // between neighbours.
        check(narrowest >= 0.9 && widest <= 2.6,
                "train " + name + ": gaps " + fmt(narrowest) + ".." + fmt(widest) + " blocks (coupling 1.4)");
        // Every wagon is a member of exactly one engine's train.
        for (int i = engines.length; i < train.length; i++) {
            int owners = 0;
            for (int engine : engines) {
                if (((FurnaceMinecartTrainAccess) (Object) train[engine])
                        .btb$isActiveTrainMember(train[i])) {
                    owners++;
                }
            }
            check(owners == 1,
                    "train " + name + ": wagon " + i + " belongs to exactly one engine (" + owners + ")");
        }
    }

    /**
     * Lays a short track beside the player with an activator rail powered by a
     * redstone block beneath it, and sends the player riding a cart toward it.
     */
    private void rideOverActivatorRail() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        int px = MathHelper.func_76128_c(player.field_70165_t);
        // On the far side of the player from the trains' tracks at baseZ + 6 and baseZ + 12.
        ejectZ = baseZ - 6;
        buildRail(world, px, px + 14, ejectZ);
        // The redstone block goes in before the rail, so it is already present when the rail is
        // placed. The report below reads back whether the rail came out powered.
        world.func_147449_b(px + 6, railY - 1, ejectZ, Blocks.field_150451_bX);
        world.func_147449_b(px + 6, railY, ejectZ, Blocks.field_150408_cc);
        // Metadata bit 8 marks a powered rail.
        report.add(
                "--- activator rail at x " + (px + 6) + ", powered="
                        + ((world.func_72805_g(px + 6, railY, ejectZ) & 8) != 0));
        // The cart starts 5 blocks before the activator rail at px + 6.
        ejectCart = new EntityMinecartEmpty(world, (px + 1) + 0.5, railY + 0.5, ejectZ + 0.5);
        world.func_72838_d(ejectCart);
        player.func_70078_a(ejectCart);
        // Start the cart rolling toward the activator rail.
        ejectCart.field_70159_w = 0.3;
    }

    /** Checks on the server that the rider was taken off, and notes the player's Z for the client check. */
    private void checkEjectionOnServer() {
        EntityPlayerMP player = player();
        serverPlayerZ = player.field_70161_v;
        check(player.field_70154_o == null, "the server took the rider off at the activator rail");
    }

    /** Teleports the player into the chunk where the edge train will be built, 440 blocks along X. */
    private void goToEdgeSite() {
        EntityPlayerMP player = player();
        // The shift floors. With a baseX of -40, edgeX is 400 and the chunk is 25.
        int edgeX = baseX + 440;
        edgeChunkX = edgeX >> 4;
        edgeZ = baseZ;
        // The player lands in the middle of the edge chunk, three blocks off the track's Z.
        player.field_71135_a.func_147364_a(
                edgeChunkX * 16 + 8.5, railY + 1.0, edgeZ + 3.5, player.field_70177_z, 0.0F);
    }

    /**
     * Parks a fuelled engine at the first block of the edge chunk and its wagon on
     * a short rail in the chunk before it.
     */
    private void buildEdgeTrain() {
        WorldServer world = (WorldServer) player().field_70170_p;
        // The first block X of the edge chunk, e.g. 400 for chunk 25. The engine sits at border
        // and the wagon at border - 2, in the chunk before it.
        int border = edgeChunkX * 16;
        buildRail(world, border - 6, border, edgeZ);
        // A stone block at the end of the rail, in front of the engine.
        world.func_147449_b(border + 1, railY, edgeZ, Blocks.field_150348_b);
        // A stone strip along the chunk border, 40 blocks either side of the track.
        for (int z = edgeZ - 40; z <= edgeZ + 40; z++) {
            world.func_147449_b(border, railY - 1, z, Blocks.field_150348_b);
        }
        // Engine in the edge chunk, wagon in the chunk before it.
        edgeLoco = new EntityMinecartFurnace(world, border + 0.5, railY + 0.5, edgeZ + 0.5);
        world.func_72838_d(edgeLoco);
        edgeWagon = new EntityMinecartEmpty(world, (border - 2) + 0.5, railY + 0.5, edgeZ + 0.5);
        world.func_72838_d(edgeWagon);
        // The id is kept so the check can look the wagon up in the world; a null lookup means it
        // has left the world.
        edgeWagonId = edgeWagon.func_145782_y();
        ((FurnaceMinecartFuelAccess) (Object) edgeLoco).btb$addAutomatedFuel(3600);
        edgeLoco.field_94111_a = 1.0;
        edgeLoco.field_94109_b = 0.0;
        report.add(
                "--- edge train: engine in chunk " + edgeLoco.field_70176_ah + ", wagon in chunk "
                        + (MathHelper.func_76128_c(edgeWagon.field_70165_t) >> 4));
    }

    /**
     * Checks the engine holds its wagon, then teleports the player view-distance
     * chunks away, so the engine's chunk is at the view edge and the wagon's chunk
     * just beyond it.
     */
    private void leaveEdgeTrain() {
        EntityPlayerMP player = player();
        check(
                ((FurnaceMinecartTrainAccess) (Object) edgeLoco).btb$isActiveTrainMember(edgeWagon),
                "the parked engine holds its wagon");
        int viewDistance = MinecraftServer.func_71276_C().func_71203_ab().func_72395_o();
        // Worked example: with edgeChunkX 25 and a view distance of 10 the player lands in chunk
        // 35, whose view reaches chunks 25..45. The engine's chunk 25 sits on the edge and the
        // wagon's chunk 24 lies just outside.
        double farX = (edgeChunkX + viewDistance) * 16 + 8.5;
        report.add("  view distance " + viewDistance + " chunks; player moves to x " + fmt(farX));
        // Set before the teleport, so chunk loads caused by the move itself are caught.
        watchWagonChunk = true;
        player.field_71135_a.func_147364_a(farX, railY + 1.0, edgeZ + 0.5, player.field_70177_z, 0.0F);
    }

    /**
     * Checks that the engine's chunk is loaded, the wagon's chunk is unloaded and
     * was not loaded by BTB code, and the engine no longer holds the wagon.
     */
    private void checkEdgeTrain(String after) {
        WorldServer world = (WorldServer) player().field_70170_p;
        int chunkZ = edgeZ >> 4;
        boolean wagonChunkLoaded = world.field_73059_b.func_73149_a(edgeChunkX - 1, chunkZ);
        boolean engineChunkLoaded = world.field_73059_b.func_73149_a(edgeChunkX, chunkZ);
        check(engineChunkLoaded, "after " + after + " the engine's chunk (the view edge) is still loaded");
        check(!wagonChunkLoaded, "after " + after + " the wagon's chunk beyond the edge stayed unloaded");
        check(!btbLoadedWagonChunk, "after " + after + " no BTB code loaded the wagon's chunk");
        check(world.func_73045_a(edgeWagonId) == null, "after " + after + " the wagon is out of the world");
        check(
                !((FurnaceMinecartTrainAccess) (Object) edgeLoco).btb$isActiveTrainMember(edgeWagon),
                "after " + after + " the engine no longer holds the unloaded wagon");
    }

    /** Stone bed, ordinary rail. */
    private void buildRail(WorldServer world, int fromX, int toX, int z) {
        for (int x = fromX; x <= toX; x++) {
            world.func_147449_b(x, railY - 1, z, Blocks.field_150348_b);
            world.func_147449_b(x, railY, z, Blocks.field_150448_aq);
        }
    }

    private EntityMinecartFurnace furnace(WorldServer world, int x, int z) {
        EntityMinecartFurnace cart = new EntityMinecartFurnace(world, x + 0.5, railY + 0.5, z + 0.5);
        world.func_72838_d(cart);
        return cart;
    }

    private EntityMinecartEmpty wagon(WorldServer world, int x, int z) {
        EntityMinecartEmpty cart = new EntityMinecartEmpty(world, x + 0.5, railY + 0.5, z + 0.5);
        world.func_72838_d(cart);
        return cart;
    }

    private static double[] positions(EntityMinecart[] train) {
        double[] result = new double[train.length];
        for (int i = 0; i < train.length; i++) {
            result[i] = train[i].field_70165_t;
        }
        return result;
    }

    /** A cart counts as on the rail if there is a rail at its position or one block below. */
    private static boolean onRail(EntityMinecart cart) {
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        return BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)
                || BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z);
    }

    private static EntityPlayerMP player() {
        // The first player in the list; the test runs in single player, so there is only one.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    private static String fmt(double value) {
        return String.format("%.2f", value);
    }

    // ---------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------

    /** Schedules a check (or a setup) on the server thread and reports any exception it throws. */
    private void onServer(final Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                report.add("EXCEPTION on the server thread: " + failure);
                for (StackTraceElement frame : failure.getStackTrace()) {
                    report.add("    at " + frame);
                }
            }
        });
    }

    private void check(boolean ok, String text) {
        (ok ? passed : failed).incrementAndGet();
        report.add((ok ? "PASS " : "FAIL ") + text);
    }

    private void next(int ticks) {
        // The following step runs after `ticks` client ticks; next(0) runs it on the next tick.
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        // Inserted at index 0 so the totals head the report.
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");
        try {
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // Delete the marker so the test does not run again.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        // The world is left and the title screen shown before the client shuts down.
        if (mc.field_71441_e != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }
        mc.func_71400_g();
    }
}
