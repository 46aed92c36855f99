/*
 * Runs a scripted in-game test of furnace-boat refuelling and chest-boat placement, but only when
 * a marker file is present. The client tick handler walks a numbered step machine, pausing a set
 * number of ticks between steps. Work that must touch the server world is queued with
 * ServerThreadUtil, and fields shared with those tasks are volatile. Each check records a PASS or
 * FAIL line in a thread-safe list. finish() merges those lines into the report, writes the report
 * file, removes the marker and shuts the game down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.item.ModItems;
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

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Client-side dev test, run only when the marker file exists in the game directory. It creates a flat world, puts the
 * player in a furnace boat on a small pool, refuels it with a lava bucket and with coal from the seat, parks it, then
 * places a chest boat on land and a second one that the world refuses. A pass/fail report is written to the game
 * directory and the game shuts down.
 */
@SideOnly(Side.CLIENT)
public final class BoatFuelDevTest {

    /**
     * The test runs only while this file exists in the game directory; finish() deletes it, so one
     * marker gives one run.
     */
    private static final String MARKER = "btb_boatfuel_devtest.txt";
    private static final String REPORT = "btb_boatfuel_report.txt";
    private static final String WORLD = "btbboatfueltest";

    /**
     * Expected fuel from one lava bucket; the server check accepts 17801 to 18000, because the
     * boat burns fuel for every tick it pushes before the check runs.
     */
    private static final int LAVA_FUEL = 18_000;
    /**
     * Expected fuel added by one coal; checked as a gain over fuelAfterLava within the same
     * 200-tick window, so a rise of 3550 passes.
     */
    private static final int COAL_FUEL = 3_600;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Touched only on the client thread; finish() writes it out, with the RESULT line inserted at
     * index 0.
     */
    private final List<String> report = new ArrayList<String>();
    /**
     * A copy-on-write list, because check() appends from both client ticks and queued server
     * tasks, while step 6 drains it on the client.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * Index into the switch in advance(); -1 after finish() makes onClientTick ignore every later
     * tick.
     */
    private int step;
    /**
     * Ticks still to skip before advance() runs again; the pause lets queued server tasks run and
     * their effects reach the client.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu; step 0 opens the world after 40.
     */
    private int menuTicks;
    private int passed;
    private int failed;

    /**
     * Corner of the 5x5 pool, set on the client in step 2 and then read by server tasks in
     * buildAndBoard and badBlocks.
     */
    private int x0;
    private int z0;
    /**
     * Entity id of the spawned furnace boat, written on the server thread; -1 until buildAndBoard
     * runs, so boat() returns null before that.
     */
    private volatile int boatId = -1;
    /**
     * Fuel seen after the lava check, used as the baseline for the coal gain; 0 if no boat was
     * found, which makes the coal check fail.
     */
    private volatile int fuelAfterLava;
    /**
     * Fuel at the moment of dismounting, or -1 with no boat; step 10 requires the parked fuel to
     * equal it exactly.
     */
    private volatile int parkedFuel;

    private BoatFuelDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers a handler on the FML bus only if the marker file is present; otherwise the class
     * does nothing at all.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
            .bus()
            .register(new BoatFuelDevTest(marker));
    }

    /**
     * Acts only in the END phase. A stopped test returns at once, and a pending wait uses up the
     * whole tick. Any throwable from a step is written to the report with its stack frames, and
     * finish() still runs, so the game shuts down even after a failed step.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable failure) {
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    /**
     * Each case that completes calls next(n), which moves to the following step after n ticks. A
     * case that breaks before next() is retried on the next tick, which is how steps 0 and 1 wait
     * for the menu and the world.
     */
    private void advance() {
        switch (step) {
            case 0 -> {
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    break;
                }
                if (++menuTicks < 40) {
                    break;
                }
                // Opens a new survival world from a fixed seed, using the same name for its folder
                // and its title.
                mc.func_71371_a(
                    WORLD,
                    WORLD,
                    new WorldSettings(7373L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                        .func_77166_b());
                // A zero wait still skips nothing, so step 1 starts polling on the very next tick.
                next(0);
            }
            case 1 -> {
                // Waits until the world and player exist and no screen is open, so the commands
                // below reach a running game.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    break;
                }
                // The four commands fix the time and the weather and stop mob spawning, so nothing
                // but the test acts on the pool.
                for (String command : new String[] { "/gamerule doMobSpawning false", "/gamerule doDaylightCycle false",
                    "/time set 6000", "/weather clear 100000" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                next(40);
            }
            case 2 -> {
                // Pool corner offset from the player's coordinates by -2 on x and +3 on z. For
                // example, values of 10 and -5 give x0 = 8 and z0 = -2, so the pool covers x 8..12
                // and z -2..2.
                x0 = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) - 2;
                z0 = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) + 3;
                // Building and mounting must happen in the server world, so the work is queued;
                // the 40-tick wait lets the riding state reach the client.
                ServerThreadUtil.addScheduledTask(this::buildAndBoard);
                next(40);
            }
            case 3 -> {
                // Recorded as information, not as a check, so a wrong setup shows up in the report
                // without adding to the counts.
                report.add(
                    "riding a furnace boat: " + (mc.field_71439_g.field_70154_o instanceof EntityFurnaceBoat)
                        + ", holding "
                        + name(mc.field_71439_g.func_70694_bm()));
                // Sets the pitch and gives the client 5 ticks to update the aim that step 4
                // reports.
                look(75f);
                next(5);
            }
            case 4 -> {
                report.add(
                    "lava click aimed at: " + (mc.field_71476_x == null ? "nothing"
                        : mc.field_71476_x.field_72313_a + " y "
                            + mc.field_71476_x.field_72312_c));
                // Simulates one press of the key binding through its key code; the 30 ticks let
                // the server process the click before step 5.
                KeyBinding.func_74507_a(
                    mc.field_71474_y.field_74313_G.func_151463_i());
                next(30);
            }
            case 5 -> {
                int clientBad = badBlocks(mc.field_71441_e);
                check(
                    "the client shows no lava, obsidian or cobblestone in the pool",
                    clientBad == 0,
                    clientBad + " blocks");
                // All server-side checks for the lava click run in one task, so they see the same
                // world state. The task then puts coal in slot 0 and syncs the container so that
                // step 7's click uses coal.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = player();
                    EntityFurnaceBoat boat = boat(player);
                    int bad = badBlocks(player.field_70170_p);
                    check(
                        "the lava went into the boat: fuel 18000, less the ticks it has pushed since",
                        boat != null && boat.fuel() > LAVA_FUEL - 200 && boat.fuel() <= LAVA_FUEL,
                        "fuel " + (boat == null ? "no boat" : boat.fuel()));
                    fuelAfterLava = boat == null ? 0 : boat.fuel();
                    ItemStack hand = player.field_71071_by.func_70448_g();
                    check(
                        "an empty bucket is left in the hand",
                        hand != null && hand.func_77973_b() == Items.field_151133_ar,
                        name(hand));
                    check("no lava was poured: nothing lava-made in the pool", bad == 0, bad + " blocks");
                    // Slot 0 is the slot buildAndBoard filled and selected, so the coal replaces
                    // whatever the lava click left there.
                    player.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151044_h);
                    player.field_71069_bz.func_75142_b();
                });
                next(20);
            }
            case 6 -> {
                // Server results are moved into the report in order; removing them keeps finish()
                // from adding them a second time.
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                look(-60f);
                next(5);
            }
            case 7 -> {
                report.add(
                    "coal click aimed at: "
                        + (mc.field_71476_x == null ? "nothing" : mc.field_71476_x.field_72313_a));
                KeyBinding.func_74507_a(
                    mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
            }
            case 8 -> {
                // Example: fuelAfterLava of 17950 and a later fuel of 21500 give a gain of 3550,
                // which lies in 3401..3600 and passes.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityFurnaceBoat boat = boat(player());
                    check(
                        "coal from the seat adds 3600, less the ticks it has pushed since",
                        boat != null && boat.fuel() - fuelAfterLava > COAL_FUEL - 200
                            && boat.fuel() - fuelAfterLava <= COAL_FUEL,
                        "fuel " + fuelAfterLava + " -> " + (boat == null ? "no boat" : boat.fuel()));
                    check(
                        "driving with a rider: the furnace is lit",
                        boat != null && boat.isEngineLit(),
                        "server");
                });
                // Reads the client's copy of the boat in this same tick, separately from the
                // queued server checks.
                clientLit("driving with a rider: the client shows it lit", true);
                next(10);
            }
            case 9 -> {
                // The call that boarded the boat is given null to leave it, and the boat's fuel
                // right then becomes the parked baseline.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = player();
                    player.func_70078_a(null);
                    EntityFurnaceBoat boat = boat(player);
                    parkedFuel = boat == null ? -1 : boat.fuel();
                });
                next(40);
            }
            case 10 -> {
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityFurnaceBoat boat = boat(player());
                    // Exact equality over the 40-tick wait shows that a boat with no rider burns
                    // no fuel.
                    check(
                        "parked: cold on the server and the fuel kept",
                        boat != null && !boat.isEngineLit() && boat.fuel() == parkedFuel,
                        boat == null ? "no boat"
                            : "lit " + boat.isEngineLit()
                                + ", fuel "
                                + parkedFuel
                                + " -> "
                                + boat.fuel());
                });
                clientLit("parked: the client shows a cold furnace (no smoke)", false);
                // Queued after the parked check, so it runs after it. The player is moved three
                // blocks before x0, clear of the one-block rim that badBlocks scans, and given a
                // chest boat. The use stat is read beforehand so the placement can be counted.
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = player();
                    player.func_70634_a(x0 - 3 + 0.5D, 4D, z0 + 2.5D);
                    player.field_71071_by.field_70462_a[0] = new ItemStack(ModItems.CHEST_BOAT);
                    player.field_71069_bz.func_75142_b();
                    useBefore = useStat(player);
                });
                next(20);
            }
            case 11 -> {
                // Sets the yaw and pitch before the click, and the next step waits for the aim to
                // update.
                look(-90f, 65f);
                next(5);
            }
            case 12 -> {
                KeyBinding.func_74507_a(
                    mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
            }
            case 13 -> {
                ServerThreadUtil.addScheduledTask(() -> {
                    EntityPlayerMP player = player();
                    int boats = chestBoats(player.field_70170_p);
                    int use = useStat(player);
                    check(
                        "a chest boat placed on land: one boat, stat.useItem +1, the item used",
                        boats == 1 && use == useBefore + 1 && player.field_71071_by.func_70448_g() == null,
                        boats + " boats, use "
                            + useBefore
                            + " -> "
                            + use
                            + ", hand "
                            + name(player.field_71071_by.func_70448_g()));
                    // Registered on the server thread before step 15's click, so only the second
                    // placement is refused; useBefore carries over as the new baseline.
                    MinecraftForge.EVENT_BUS.register(veto);
                    player.field_71071_by.field_70462_a[0] = new ItemStack(ModItems.CHEST_BOAT);
                    player.field_71069_bz.func_75142_b();
                    useBefore = use;
                });
                next(20);
            }
            case 14 -> {
                // The opposite yaw from step 11, so the second click is aimed at a different spot
                // than the first boat.
                look(90f, 65f);
                next(5);
            }
            case 15 -> {
                KeyBinding.func_74507_a(
                    mc.field_71474_y.field_74313_G.func_151463_i());
                next(20);
            }
            case 16 -> {
                // The refused spawn must leave the chest boat in the client's hand as well, not
                // only on the server.
                ItemStack clientHand = mc.field_71439_g.func_70694_bm();
                check(
                    "refused: the client shows the chest boat back in the hand",
                    clientHand != null && clientHand.func_77973_b() == ModItems.CHEST_BOAT,
                    name(clientHand));
                ServerThreadUtil.addScheduledTask(() -> {
                    // Unregistered before counting, so the veto covers only the placement made
                    // between steps 13 and 16.
                    MinecraftForge.EVENT_BUS.unregister(veto);
                    EntityPlayerMP player = player();
                    int boats = chestBoats(player.field_70170_p);
                    int use = useStat(player);
                    ItemStack hand = player.field_71071_by.func_70448_g();
                    check(
                        "a refused chest boat: the world vetoed it, no new boat, no stat, the item kept",
                        veto.refused == 1 && boats == 1
                            && use == useBefore
                            && hand != null
                            && hand.func_77973_b() == ModItems.CHEST_BOAT,
                        boats + " boats, use "
                            + useBefore
                            + " -> "
                            + use
                            + ", hand "
                            + name(hand)
                            + ", vetoed "
                            + veto.refused);
                });
                next(10);
            }
            // Reached as step 17 after step 16's 10-tick wait, giving its queued task time to
            // record its lines.
            default -> finish();
        }
    }

    /**
     * Server event listener that counts and cancels chest-boat joins while registered; refused is
     * volatile because it is written on the server thread.
     */
    public static final class Veto {

        volatile int refused;

        @SubscribeEvent
        public void onJoin(EntityJoinWorldEvent event) {
            // Entities that are not chest boats pass through untouched, and so do events whose
            // world has field_72995_K set.
            if (event.world.field_72995_K || !(event.entity instanceof EntityChestBoat)) {
                return;
            }
            refused++;
            // refuse the server-side spawn of the chest boat
            event.setCanceled(true);
        }
    }

    private final Veto veto = new Veto();

    private volatile int useBefore;

    /**
     * Reads the player's use count for the chest-boat item. It returns -1 when no stat exists,
     * which makes the +1 check in step 13 fail.
     */
    private static int useStat(EntityPlayerMP player) {
        StatBase stat = StatList.field_75929_E[Item
            .func_150891_b(ModItems.CHEST_BOAT)];
        return stat == null ? -1 : player.func_147099_x()
            .func_77444_a(stat);
    }

    /**
     * Counts chest boats in the world's entity list, skipping any whose field_70128_L flag is set.
     */
    private static int chestBoats(World world) {
        int count = 0;
        for (Object object : world.field_72996_f) {
            if (object instanceof EntityChestBoat && !((EntityChestBoat) object).field_70128_L) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the last furnace boat in the client's entity list; it passes only if a boat exists and
     * its lit state matches expected.
     */
    private void clientLit(String what, boolean expected) {
        EntityFurnaceBoat boat = null;
        for (Object object : mc.field_71441_e.field_72996_f) {
            if (object instanceof EntityFurnaceBoat) {
                boat = (EntityFurnaceBoat) object;
            }
        }
        check(what, boat != null && boat.isEngineLit() == expected, boat == null ? "no boat" : "lit " + boat.isEngineLit());
    }

    /**
     * Runs on the server thread. It lays one block at y=1 and the same block at y=2 and y=3 over
     * the 5x5 area, then spawns the boat over the centre at (x0+2.5, 4, z0+2.5). It keeps the
     * boat's id, puts the bucket in slot 0, selects that slot and syncs the container before
     * mounting, so the first click uses the bucket.
     */
    private void buildAndBoard() {
        EntityPlayerMP player = player();
        WorldServer world = (WorldServer) player.field_70170_p;
        for (int x = x0; x < x0 + 5; x++) {
            for (int z = z0; z < z0 + 5; z++) {
                world.func_147465_d(x, 1, z, Blocks.field_150346_d, 0, 3);
                world.func_147465_d(x, 2, z, Blocks.field_150355_j, 0, 3);
                world.func_147465_d(x, 3, z, Blocks.field_150355_j, 0, 3);
            }
        }
        EntityFurnaceBoat boat = new EntityFurnaceBoat(world, x0 + 2.5D, 4D, z0 + 2.5D);
        world.func_72838_d(boat);
        boatId = boat.func_145782_y();
        player.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151129_at);
        player.field_71071_by.field_70461_c = 0;
        player.field_71069_bz.func_75142_b();
        player.func_70078_a(boat);
    }

    /**
     * Scans a 7x7 area (the pool plus a one-block rim) from y=1 to y=5, 245 cells in all, and
     * counts cells holding any of the four listed blocks.
     */
    private int badBlocks(World world) {
        int bad = 0;
        for (int x = x0 - 1; x < x0 + 6; x++) {
            for (int z = z0 - 1; z < z0 + 6; z++) {
                for (int y = 1; y <= 5; y++) {
                    Block block = world.func_147439_a(x, y, z);
                    if (block == Blocks.field_150353_l || block == Blocks.field_150356_k
                        || block == Blocks.field_150343_Z
                        || block == Blocks.field_150347_e) {
                        bad++;
                    }
                }
            }
        }
        return bad;
    }

    /**
     * Looks the boat up by id in the player's world each time, returning null when the id is
     * unknown or names another entity type.
     */
    private EntityFurnaceBoat boat(EntityPlayerMP player) {
        return player.field_70170_p.func_73045_a(boatId) instanceof EntityFurnaceBoat
            ? (EntityFurnaceBoat) player.field_70170_p.func_73045_a(boatId)
            : null;
    }

    /**
     * Assigns the pitch to both fields at once.
     */
    private void look(float pitch) {
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
    }

    private void look(float yaw, float pitch) {
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = yaw;
        look(pitch);
    }

    /**
     * Takes the first player in the server's player list; the single-player test world has just
     * one.
     */
    private static EntityPlayerMP player() {
        return (EntityPlayerMP) MinecraftServer.func_71276_C()
            .func_71203_ab().field_72404_b.get(0);
    }

    /**
     * Formats a stack as "count x display name", or as "empty" for null, for report details.
     */
    private static String name(ItemStack stack) {
        return stack == null ? "empty" : stack.field_77994_a + "x " + stack.func_82833_r();
    }

    /**
     * Synchronized because both the client and server threads update the counters. Each call adds
     * exactly one PASS or FAIL line in the form "what (detail)".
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
     * Always advances by exactly one step; wait is the number of whole ticks skipped before that
     * step runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * step is set to -1 first so that no later tick re-enters. Lines not yet drained are appended
     * after the earlier ones, and the totals go on top. A failed write is ignored so shutdown
     * still happens. A marker that cannot be deleted now is deleted on exit.
     */
    private void finish() {
        step = -1;
        report.addAll(serverLines);
        serverLines.clear();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
