/*
 * Runs a scripted boat test on the client when a marker file exists in the game directory, and
 * writes what it finds to a report. A tick listener steps through a numbered script: it creates a
 * world, issues chat commands, moves the camera, takes screenshots and schedules tasks on the
 * server thread. Server tasks find entities by ids saved in fields by earlier tasks and append
 * lines to a shared list. The client moves those lines into the report at each flush, so the waits
 * between steps decide which results are in place. At the end the report is written to a file, the
 * marker is deleted and the client makes one final call.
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
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntityHopper;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Boat probe, client side, switched on by a marker file.
 *
 * <p>Drives a survival world through the boat scenarios and dumps
 * screenshots next to a small report. Deletes the marker when it is done.
 */
@SideOnly(Side.CLIENT)
public final class BoatDevTest {

    /**
     * Registration happens only if a regular file with this name is in the game directory; finish
     * deletes it.
     */
    private static final String MARKER = "btb_boat_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Report lines in output order, touched only on the client thread; finish writes them out.
     */
    private final List<String> report = new ArrayList<String>();
    /** Filled by server tasks, flushed to the report on the client thread. */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();

    /**
     * Index into the switch in advance. It is -1 after finish, which stops all ticking, and 99
     * after an exception, which sends the next tick to the default branch and so to finish.
     */
    private int step;
    /**
     * Ticks left to skip before advance runs again; only next sets it.
     */
    private int wait;
    /**
     * Counts ticks spent on the main menu in step 0, so the world is created only after 40 of
     * them.
     */
    private int menuTicks;
    /**
     * Block origin captured in step 2; every build and spawn position is an offset from it. The
     * server tasks read these plain fields, and the client writes them before it schedules the
     * first task.
     */
    private int px, gy, pz;
    /**
     * While set, every tick writes lookYaw and lookPitch back onto the player, so the camera holds
     * still through waits.
     */
    private boolean holdLook;
    private float lookYaw, lookPitch;

    // Server-side entity ids, written by server tasks.
    private volatile int launchedId = -1;
    /**
     * Written by server tasks and read only by server tasks; -1 means not spawned yet.
     */
    private volatile int riddenId = -1;
    private volatile int chestId = -1;
    /**
     * Ids of the four plain boats. Index 3 is the side-glancing run and indexes 0 to 2 are the
     * head-on runs.
     */
    private final int[] crashIds = new int[4];
    private final int[] hopperBoats = new int[2];
    /**
     * Filled by sampleLaunched during step 7's wait and read by crashResults.
     */
    private volatile double launchedTop;
    private volatile int launchedTicks;
    private volatile boolean launchedGone;
    private volatile double riddenSpeed;
    /**
     * Fuel when the rider leaves, saved by rideMeasure so that rideParked can compare it 40 ticks
     * later.
     */
    private volatile int fuelAtExit;

    /**
     * Private; registerIfRequested makes the only instance.
     */
    private BoatDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Call once at client start-up, because each call that finds the marker registers another
     * listener with its own script.
     */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
            .bus()
            .register(new BoatDevTest(marker));
    }

    /**
     * Ignores the START phase, so each step runs at most once per tick.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Keep the camera where the script put it.
        if (holdLook && mc.field_71439_g != null) {
            // Writes each held angle into two player fields at once, before the wait check, so the
            // view is pinned even while waiting.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            // After step 6 calls next(140), step is 7 for those 140 ticks, so sampleLaunched is
            // scheduled once per waiting tick.
            if (step == 7) {
                onServer(this::sampleLaunched);
            }
            return;
        }
        // Only exceptions thrown on the client thread land here; failures inside server tasks
        // surface elsewhere.
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement el : t.getStackTrace()) {
                report.add("    at " + el);
            }
            // 99 matches no case, so the next tick goes to finish and still writes the partial
            // report.
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            case 0 -> {
                // Returning without next keeps step at 0, so this case is polled every tick until
                // the menu has shown for 40 ticks.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                if (++menuTicks < 40) return;
                // Starts a new world named btbboattest with fixed seed 4343 in survival mode, so
                // the terrain and spawn point repeat from run to run.
                mc.func_71371_a(
                    "btbboattest", "btbboattest",
                    new WorldSettings(4343L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                        .func_77166_b());
                next(0);
            }
            case 1 -> {
                // Polls until a world and a player exist and no screen is open, then lets the
                // world settle for 60 ticks.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
            }
            case 2 -> {
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                // One below the floor of the player's box bottom; the hopper report later measures
                // heights from this value as ground level.
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                for (String cmd : new String[] { "/difficulty 0", "/time set 6000",
                    "/weather clear", "/gamerule doDaylightCycle false", "/clear",
                    "/give @p mc17101:chest_boat 1", "/give @p mc17101:furnace_boat 1",
                    "/give @p minecraft:coal 16" }) {
                    // Sent as chat commands, so they run on the server later, not at once; step 17
                    // relies on the boat items having arrived by then.
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Scheduled before next, and step 3 spawns boats 40 ticks later, after the pool
                // exists.
                onServer(this::buildPool);
                next(40);
            }
            case 3 -> {
                onServer(this::spawnBoats);
                next(40);
            }
            case 4 -> {
                // Pulls in the pool and spawn lines from steps 2 and 3.
                flush();
                // Sets a settings flag that step 14 clears before the inventory screen opens.
                mc.field_71474_y.field_74319_N = true;
                view(px + 0.5, gy + 2, pz + 3.5, 0F, 38F);
                next(30);
            }
            case 5 -> {
                shot("bt01_boats");
                view(px + 5.5, gy + 2, pz + 3.5, 40F, 30F);
                next(20);
            }
            case 6 -> {
                shot("bt02_boats_angle");
                onServer(this::crashAndLaunch);
                // 140 ticks give the crash runs and the unmanned furnace boat time to hit walls,
                // sampled every tick as described above.
                next(140);
            }
            case 7 -> {
                onServer(this::crashResults);
                next(5);
            }
            case 8 -> {
                flush();
                onServer(this::rideStart);
                // A view setting that step 11 and finish set back to 0.
                mc.field_71474_y.field_74320_O = 1;
                lookYaw = 0F;
                lookPitch = 20F;
                // Turns the camera without a teleport, because the player is now riding.
                holdLook = true;
                next(40);
            }
            case 9 -> {
                shot("bt03_riding");
                next(10);
            }
            case 10 -> {
                // Reads the client's copy of the mount, so it can be compared with the server's
                // numbers that rideMeasure logs right after.
                if (mc.field_71439_g.field_70154_o != null) {
                    report.add(
                        "client's own view of the ridden boat: z "
                            + fmt(mc.field_71439_g.field_70154_o.field_70161_v - pz)
                            + ", speed "
                            + fmt(
                                Math.hypot(
                                    mc.field_71439_g.field_70154_o.field_70159_w,
                                    mc.field_71439_g.field_70154_o.field_70179_y)));
                }
                onServer(this::rideMeasure);
                next(40);
            }
            case 11 -> {
                onServer(this::rideParked);
                // The player was dismounted by rideMeasure, so the view is restored and the camera
                // is teleported to overlook the parked boat.
                mc.field_71474_y.field_74320_O = 0;
                view(px + 7.5, gy + 2, pz + 25.5, 120F, 28F);
                next(40);
            }
            case 12 -> {
                // Logs every furnace boat the client knows of, which is both the ridden one and
                // the unmanned one if it is still alive, with positions relative to the origin.
                for (Object o : mc.field_71441_e.field_72996_f) {
                    if (o instanceof EntityFurnaceBoat) {
                        EntityFurnaceBoat b = (EntityFurnaceBoat) o;
                        report.add(
                            "client furnace boat at " + fmt(b.field_70165_t - px)
                                + " "
                                + fmt(b.field_70163_u - gy)
                                + " "
                                + fmt(b.field_70161_v - pz)
                                + " (relative), lit "
                                + b.isEngineLit()
                                + ", camera at "
                                + fmt(mc.field_71439_g.field_70165_t - px)
                                + " "
                                + fmt(mc.field_71439_g.field_70161_v - pz));
                    }
                }
                shot("bt06_furnace_close");
                view(px - 1.0, gy + 2, pz + 3.5, 0F, 50F);
                next(30);
            }
            case 13 -> {
                shot("bt07_chest_close");
                // Flushes the ride results before the chest tests add their own lines.
                flush();
                onServer(this::chestStart);
                next(20);
            }
            case 14 -> {
                // Inventory while seated in the chest boat.
                mc.field_71474_y.field_74319_N = false;
                // Opens the plain inventory screen on the client; step 15 then records which
                // screen is actually shown.
                mc.func_147108_a(new GuiInventory(mc.field_71439_g));
                next(15);
            }
            case 15 -> {
                report.add(
                    "inventory key while seated opened: " + name(mc.field_71462_r)
                        + (mc.field_71462_r instanceof GuiChest ? " (the boat's chest)" : ""));
                shot("bt04_chest_from_seat");
                // Closes whatever screen is open before the server breaks the boat.
                mc.field_71439_g.func_71053_j();
                next(10);
            }
            case 16 -> {
                // Runs 10 ticks after the screen closed.
                onServer(this::chestFinish);
                next(10);
            }
            case 17 -> {
                flush();
                holdLook = true;
                lookYaw = 0F;
                lookPitch = 10F;
                // Select the furnace boat in the hotbar.
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack held = mc.field_71439_g.field_71071_by.func_70301_a(slot);
                    if (held != null && held.func_77973_b() == ModItems.FURNACE_BOAT) {
                        mc.field_71439_g.field_71071_by.field_70461_c = slot;
                    }
                }
                next(20);
            }
            case 18 -> {
                shot("bt05_hotbar");
                onServer(this::hopperStart);
                next(20);
            }
            case 19 -> {
                // Together with step 18's 20-tick wait, the hopper setup runs about 170 ticks
                // before step 20 reads it, which matches the tick count in the report text.
                view(px + 16.5, gy + 1, pz + 9.5, 90F, 22F);
                next(150);
            }
            case 20 -> {
                shot("bt08_hoppers");
                onServer(this::hopperResults);
                next(5);
            }
            case 21 -> {
                flush();
                // Gives the final flush one more tick before the default branch runs finish.
                next(1);
            }
            default -> finish();
        }
    }

    // ---- Server-side tasks --------------------------------------------------

    private EntityPlayerMP player() {
        // Finds the server-side player that has the client player's name, through the integrated
        // server; call it only from server tasks.
        return MinecraftServer.func_71276_C()
            .func_71203_ab()
            .func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    private World world() {
        // Dimension index 0 of the integrated server.
        return MinecraftServer.func_71276_C()
            .func_71218_a(0);
    }

    /**
     * Builds a 15-by-63 walled basin three layers deep with one cross wall, and logs its inner
     * extent.
     */
    private void buildPool() {
        World w = world();
        for (int x = px - 7; x <= px + 7; x++) {
            for (int z = pz + 3; z <= pz + 65; z++) {
                // The z == pz + 20 row is a full-width dam that splits the pool into a near part
                // (z pz+4 to pz+19) and a far part (pz+21 to pz+64).
                boolean edge = x == px - 7 || x == px + 7 || z == pz + 3 || z == pz + 65 || z == pz + 20;
                for (int y = gy - 1; y <= gy + 1; y++) {
                    // Edge cells use one block on all three layers. Inside cells are filled at
                    // gy-1 and gy, and gy+1 is cleared, leaving an open surface.
                    Block b = edge ? Blocks.field_150348_b : (y <= gy ? Blocks.field_150355_j : Blocks.field_150350_a);
                    // Flag 2 goes with every placement here and in hopperStart.
                    w.func_147465_d(x, y, z, b, 0, 2);
                }
            }
        }
        serverLines.add(
            "pool x " + (px - 6)
                + ".."
                + (px + 6)
                + ", z "
                + (pz + 4)
                + ".."
                + (pz + 64)
                + ", dam at z "
                + (pz + 20));
    }

    private void spawnBoats() {
        World w = world();
        // Both crafted boats start in the near part at z pz+6.5, 3.5 blocks apart in x, and each
        // is turned to 90.
        EntityChestBoat chest = new EntityChestBoat(w, px - 1.5, gy + 0.6, pz + 6.5);
        chest.field_70177_z = 90F;
        w.func_72838_d(chest);
        chestId = chest.func_145782_y();

        EntityFurnaceBoat furnace = new EntityFurnaceBoat(w, px + 2.0, gy + 0.6, pz + 6.5);
        furnace.field_70177_z = 90F;
        w.func_72838_d(furnace);
        riddenId = furnace.func_145782_y();

        // Crash test lanes: same boat at three speeds, plus a side glancer.
        double[] lanes = { px - 4.5, px - 1.5, px + 1.5, px + 4.5 };
        for (int i = 0; i < 4; i++) {
            EntityBoat b = new EntityBoat(w, lanes[i], gy + 0.6, pz + 14.5);
            w.func_72838_d(b);
            crashIds[i] = b.func_145782_y();
        }

        // Beyond the dam.
        EntityFurnaceBoat r = new EntityFurnaceBoat(w, px - 3.5, gy + 0.6, pz + 23.5);
        w.func_72838_d(r);
        launchedId = r.func_145782_y();
        serverLines.add("spawned a chest boat, two furnace boats and four plain boats");
    }

    /** Runs four plain boats into the walls and fuels an unmanned furnace boat. */
    private void crashAndLaunch() {
        World w = world();
        // Only z speeds differ; the x part is 0 for all three head-on runs.
        double[][] runs = { { 0.0, 0.35 }, { 0.0, 0.31 }, { 0.0, 0.28 } };
        for (int i = 0; i < 3; i++) {
            Entity b = w.func_73045_a(crashIds[i]);
            // Places each head-on boat at z pz+18.95, which is 1.05 blocks in front of the dam row
            // at pz+20, with x and y unchanged.
            b.func_70107_b(b.field_70165_t, b.field_70163_u, pz + 20 - 0.75 - 0.3);
            b.field_70159_w = runs[i][0];
            b.field_70179_y = runs[i][1];
        }
        // Side glancer: 30 degrees off straight, towards the side wall.
        Entity g = w.func_73045_a(crashIds[3]);
        g.func_70107_b(px + 5.0, g.field_70163_u, pz + 8.0);
        // 0.35 split at 30 degrees gives x 0.175 and z about 0.303, starting at px+5 with the side
        // wall at px+7.
        g.field_70159_w = 0.35 * Math.sin(Math.toRadians(30));
        g.field_70179_y = 0.35 * Math.cos(Math.toRadians(30));

        // Move the boat to be ridden past the dam, then fuel the unmanned one.
        Entity ridden = w.func_73045_a(riddenId);
        // Moves the boat to be ridden into the far part beside the unmanned one, ready for
        // rideStart in step 8.
        ridden.func_70107_b(px + 3.0, ridden.field_70163_u, pz + 23.5);
        ridden.field_70177_z = 90F;
        EntityPlayerMP p = player();
        p.field_70177_z = 0F;
        // Replaces the selected hotbar slot with a 4-item stack, so addFuel has known input; the
        // log then shows how much it used.
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, new ItemStack(Items.field_151044_h, 4));
        EntityFurnaceBoat launched = (EntityFurnaceBoat) w.func_73045_a(launchedId);
        boolean fuelled = launched.addFuel(p);
        serverLines.add(
            "fuelled the unmanned furnace boat: " + fuelled
                + ", fuel "
                + launched.fuel()
                + ", coal left in hand "
                + p.func_71045_bC().field_77994_a);
    }

    private void sampleLaunched() {
        Entity e = world().func_73045_a(launchedId);
        // Missing or flagged counts as destroyed; after that only launchedGone changes, and
        // launchedTicks stops counting.
        if (e == null || e.field_70128_L) {
            launchedGone = true;
            return;
        }
        launchedTicks++;
        // Keeps the largest horizontal speed seen, taken as the hypotenuse of the two motion
        // parts.
        launchedTop = Math.max(launchedTop, Math.hypot(e.field_70159_w, e.field_70179_y));
    }

    private void crashResults() {
        World w = world();
        String[] labels = {
            "head-on at 0.35 (full rowing speed)", "head-on at 0.31", "head-on at 0.28 (eased off)",
            "0.35 at 30 degrees into the side wall" };
        for (int i = 0; i < 4; i++) {
            Entity b = w.func_73045_a(crashIds[i]);
            // A boat counts as broken if the world no longer has its id or if it is flagged.
            boolean broke = b == null || b.field_70128_L;
            serverLines.add(
                "  " + labels[i]
                    + ": "
                    + (broke ? "BROKE" : "survived"));
        }
        serverLines.add(
            "  plain boat items dropped at the dam: " + count(w, Items.field_151124_az, pz + 20));

        serverLines.add(
            "unmanned furnace boat: top speed " + fmt(launchedTop)
                + " blocks/tick over "
                + launchedTicks
                + " ticks, "
                + (launchedGone ? "broke on the end wall" : "still afloat")
                + ", furnace boat items there: "
                + count(w, ModItems.FURNACE_BOAT, pz + 64));
    }

    private void rideStart() {
        World w = world();
        EntityPlayerMP p = player();
        EntityFurnaceBoat boat = (EntityFurnaceBoat) w.func_73045_a(riddenId);
        // The report line calls this seating the player; rideMeasure later passes null to the same
        // call.
        p.func_70078_a(boat);
        p.field_70177_z = 0F;
        // The same 4-item refill as in crashAndLaunch, so both fuelling tests start out alike.
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, new ItemStack(Items.field_151044_h, 4));
        serverLines
            .add("seated in a furnace boat and fuelled it: " + boat.addFuel(p) + ", fuel " + boat.fuel());
    }

    private void rideMeasure() {
        EntityFurnaceBoat boat = (EntityFurnaceBoat) world().func_73045_a(riddenId);
        // Horizontal speed with no input held, taken on the server so step 10's client reading can
        // be set against it.
        riddenSpeed = Math.hypot(boat.field_70159_w, boat.field_70179_y);
        fuelAtExit = boat.fuel();
        serverLines.add(
            "ridden, no keys held, after 50 ticks: speed " + fmt(riddenSpeed)
                + ", heading z "
                + fmt(boat.field_70179_y)
                + ", fuel "
                + boat.fuel());
        player().func_70078_a(null);
    }

    private void rideParked() {
        EntityFurnaceBoat boat = (EntityFurnaceBoat) world().func_73045_a(riddenId);
        serverLines.add(
            "40 ticks after getting out: speed " + fmt(Math.hypot(boat.field_70159_w, boat.field_70179_y))
                + ", fuel "
                + boat.fuel()
                + " (was "
                + fuelAtExit
                + " at exit)");
        // Records where the boat drifted and whether it survived, before the reset below erases
        // that.
        serverLines.add("parked boat before the move: z " + fmt(boat.field_70161_v - pz) + ", dead " + boat.field_70128_L);
        // Put it back where it started, at rest.
        boat.func_70107_b(px + 3.5, boat.field_70163_u, pz + 23.0);
        boat.field_70179_y = 0.0;
        boat.field_70159_w = 0.0;
        boat.field_70177_z = 90F;
    }

    private void chestStart() {
        World w = world();
        EntityPlayerMP p = player();
        EntityChestBoat boat = (EntityChestBoat) w.func_73045_a(chestId);

        // Fills slots 0, 13 and 26 with different items, so a shifted or dropped slot shows in the
        // round-trip line.
        boat.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
        boat.func_70299_a(13, new ItemStack(Blocks.field_150347_e, 64));
        boat.func_70299_a(26, new ItemStack(Items.field_151115_aP, 3));

        // Round trip through NBT.
        NBTTagCompound tag = new NBTTagCompound();
        boat.func_70109_d(tag);
        // A fresh entity that is never added to the world; it only receives the saved tag.
        EntityChestBoat copy = new EntityChestBoat(w);
        copy.func_70020_e(tag);
        serverLines.add(
            "chest boat saved and read back: slot 0 " + describe(copy.func_70301_a(0))
                + ", slot 13 "
                + describe(copy.func_70301_a(13))
                + ", slot 26 "
                + describe(copy.func_70301_a(26)));

        // Sneak is on only for this one interaction, so the same call below runs without sneak.
        p.func_70095_a(true);
        boat.func_130002_c(p);
        p.func_70095_a(false);
        serverLines.add(
            "sneak + right-click opened: " + name(p.field_71070_bA)
                + (p.field_71070_bA instanceof ContainerChest
                    ? " (27 slots: " + p.field_71070_bA.field_75151_b.size() + " incl. player)" : ""));
        // Closes the container so the next interaction starts with no screen open.
        p.func_71053_j();

        // Unsneaking right-click seats the player instead.
        boolean mounted = boat.func_130002_c(p);
        // Passes only if the call reported success and the player's mount is this same boat
        // object.
        serverLines.add("plain right-click seats the player: " + (mounted && p.field_70154_o == boat));
    }

    private void chestFinish() {
        World w = world();
        EntityPlayerMP p = player();
        EntityChestBoat boat = (EntityChestBoat) w.func_73045_a(chestId);
        // Dismounts first, so the damage below comes from a player who is not riding the boat.
        p.func_70078_a(null);

        // Up to six hits of 10, stopping as soon as the boat is flagged, so a boat that breaks on
        // the first hit takes no more.
        for (int hit = 0; hit < 6 && !boat.field_70128_L; hit++) {
            boat.func_70097_a(DamageSource.func_76365_a(p), 10F);
        }

        int boats = 0;
        int diamonds = 0;
        int cobble = 0;
        int fish = 0;
        // Searches 3 blocks each way from the boat's last position, which the entity object still
        // holds after it breaks.
        for (Object o : w.func_72872_a(
            EntityItem.class,
            AxisAlignedBB.func_72330_a(
                boat.field_70165_t - 3,
                boat.field_70163_u - 3,
                boat.field_70161_v - 3,
                boat.field_70165_t + 3,
                boat.field_70163_u + 3,
                boat.field_70161_v + 3))) {
            ItemStack s = ((EntityItem) o).func_92059_d();
            // Separate ifs, each summing stack sizes, so each drop is tallied under the one item
            // it matches.
            if (s.func_77973_b() == ModItems.CHEST_BOAT) {
                boats += s.field_77994_a;
            }
            if (s.func_77973_b() == Items.field_151045_i) {
                diamonds += s.field_77994_a;
            }
            if (s.func_77973_b() == Item.func_150898_a(Blocks.field_150347_e)) {
                cobble += s.field_77994_a;
            }
            if (s.func_77973_b() == Items.field_151115_aP) {
                fish += s.field_77994_a;
            }
        }
        serverLines.add(
            "chest boat broken by hand: dead " + boat.field_70128_L
                + ", dropped chest boats "
                + boats
                + ", diamonds "
                + diamonds
                + ", cobblestone "
                + cobble
                + ", fish "
                + fish);
    }

    /** A walled water basin and two chest boats between pairs of hoppers. */
    private void hopperStart() {
        World w = world();
        // The basin centre is 4 blocks past the pool's outer wall at px+7.
        int x = px + 11;
        // 5 by 5, stone on every edge, water inside.
        for (int bx = x - 2; bx <= x + 2; bx++) {
            for (int bz = pz + 4; bz <= pz + 8; bz++) {
                boolean edge = bx == x - 2 || bx == x + 2 || bz == pz + 4 || bz == pz + 8;
                for (int y = gy - 1; y <= gy + 1; y++) {
                    w.func_147465_d(bx, y, bz, edge ? Blocks.field_150348_b : (y <= gy ? Blocks.field_150355_j : Blocks.field_150350_a), 0, 2);
                }
            }
        }

        // Afloat: an empty hopper under the water, a stocked hopper above.
        hopper(w, x, gy - 1, pz + 6, 0);
        hopper(w, x, gy + 2, pz + 6, 16);
        hopperBoats[0] = hopperBoat(w, x + 0.5, gy + 0.6, pz + 6.5);

        // On land: the same pair, with the boat resting on the lower hopper.
        hopper(w, x, gy + 1, pz + 12, 0);
        hopper(w, x, gy + 3, pz + 12, 16);
        // Spawned at gy+2.1, just above the top of the lower hopper at gy+2.
        hopperBoats[1] = hopperBoat(w, x + 0.5, gy + 2.1, pz + 12.5);
    }

    private static void hopper(World w, int x, int y, int z, int cobble) {
        // Places the block first; the cast below assumes a hopper tile entity exists at once at
        // that position.
        w.func_147465_d(x, y, z, Blocks.field_150438_bZ, 0, 2);
        if (cobble > 0) {
            ((TileEntityHopper) w.func_147438_o(x, y, z))
                .func_70299_a(0, new ItemStack(Blocks.field_150347_e, cobble));
        }
    }

    private static int hopperBoat(World w, double x, double y, double z) {
        EntityChestBoat boat = new EntityChestBoat(w, x, y, z);
        // Each boat starts with 8 items in slot 0, so the hopper below has something to pull.
        boat.func_70299_a(0, new ItemStack(Items.field_151045_i, 8));
        w.func_72838_d(boat);
        return boat.func_145782_y();
    }

    private void hopperResults() {
        World w = world();
        int x = px + 11;
        String[] labels = { "afloat", "on land" };
        // Each row is y of the upper hopper, y of the lower hopper, then z, matching the
        // placements in hopperStart.
        int[][] hoppers = { { gy + 2, gy - 1, pz + 6 }, { gy + 3, gy + 1, pz + 12 } };
        for (int i = 0; i < 2; i++) {
            EntityChestBoat boat = (EntityChestBoat) w.func_73045_a(hopperBoats[i]);
            IInventory above = (IInventory) w.func_147438_o(x, hoppers[i][0], hoppers[i][2]);
            IInventory below = (IInventory) w.func_147438_o(x, hoppers[i][1], hoppers[i][2]);
            serverLines.add(
                "hoppers, chest boat " + labels[i]
                    + " after 170 ticks: cobblestone left in the hopper above "
                    + count(above, Item.func_150898_a(Blocks.field_150347_e))
                    + ", boat holds "
                    + count(boat, Item.func_150898_a(Blocks.field_150347_e))
                    + " cobblestone and "
                    + count(boat, Items.field_151045_i)
                    + " diamonds, hopper below took "
                    + count(below, Items.field_151045_i)
                    + " diamonds and "
                    + count(below, Item.func_150898_a(Blocks.field_150347_e))
                    + " cobblestone; boat bottom "
                    + fmt(boat.field_70121_D.field_72338_b - gy)
                    + " above ground level");
        }
    }

    private static int count(IInventory inventory, Item item) {
        int n = 0;
        // Walks every slot up to the inventory size, skips empty ones and sums stacks whose item
        // is the same object.
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack s = inventory.func_70301_a(slot);
            if (s != null && s.func_77973_b() == item) {
                n += s.field_77994_a;
            }
        }
        return n;
    }

    private int count(World w, Item item, int z) {
        int n = 0;
        for (Object o : w.func_72872_a(
            EntityItem.class,
            AxisAlignedBB.func_72330_a(px - 8, gy - 3, z - 6, px + 8, gy + 6, z + 3))) {
            ItemStack s = ((EntityItem) o).func_92059_d();
            if (s.func_77973_b() == item) {
                n += s.field_77994_a;
            }
        }
        return n;
    }

    private static String describe(ItemStack s) {
        // Gives, for example, "5x" followed by the stack's display name, or "empty" for null.
        return s == null ? "empty" : s.field_77994_a + "x" + s.func_82833_r();
    }

    // ---- Plumbing ------------------------------------------------------------

    private static String fmt(double v) {
        // Locale.ROOT keeps the decimal point a dot whatever the system locale; 0.1749 becomes
        // "0.175".
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static String name(Object o) {
        return o == null ? "none" : o.getClass()
            .getSimpleName();
    }

    /** Runs the task on the server thread; results go into serverLines. */
    private void onServer(Runnable task) {
        // Only queues the task; it runs later on the server thread, so callers wait a few ticks
        // before flushing.
        ServerThreadUtil.addScheduledTask(task);
    }

    private void flush() {
        // A CopyOnWriteArrayList lets the server append while this loop drains it. Taking from the
        // head keeps arrival order, and lines that arrive after the empty check wait for the next
        // flush.
        while (!serverLines.isEmpty()) {
            report.add(serverLines.remove(0));
        }
    }

    private void view(double x, double y, double z, float yaw, float pitch) {
        // Teleports through a chat command, so the move takes effect later on the server.
        mc.field_71439_g.func_71165_d("/tp @p " + x + " " + y + " " + z);
        lookYaw = yaw;
        lookPitch = pitch;
        holdLook = true;
    }

    private void shot(String name) {
        // Saves a PNG in the game directory at the current display size.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int ticks) {
        // Advances the step and sets how many ticks pass before that step runs; next(0) runs it on
        // the next tick.
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no later tick runs the script again even if writing the report fails.
        step = -1;
        flush();
        mc.field_71474_y.field_74320_O = 0;
        try {
            // Writes the report as UTF-8 to btb_boat_report.txt in the game directory; write
            // errors are ignored, and the marker is deleted whether or not the write succeeded.
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_boat_report.txt")),
                    "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        marker.delete();
        mc.func_71400_g();
    }
}
