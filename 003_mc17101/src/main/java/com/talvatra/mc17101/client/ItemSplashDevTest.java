/*
 * Drives a scripted, tick-by-tick end-to-end run of the item splash handling from the client. A
 * step counter in advance creates a world, builds a pool, drops sticks and swords, and reads the
 * splash counter and stats that ItemSplashFix exposes. Client ticks do the stepping and sample
 * item heights, while world edits and counter reads run as tasks queued onto the server thread.
 * Those tasks write into a thread-safe line list that is later moved into the report. Each step
 * sets a tick delay before the next one runs, and finish writes the report file, deletes the
 * marker and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.handler.bugfix.ItemSplashFix;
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
import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only end-to-end check for {@link ItemSplashFix}. Inert unless
 * {@code btb_splash_devtest.txt} exists in the run directory. Builds a small
 * pool in a superflat world, drops sticks into it, counts splashes, and
 * records client/server item positions tick by tick.
 */
@SideOnly(Side.CLIENT)
public final class ItemSplashDevTest {

    /**
     * The test runs only while this file exists in the run directory; finish deletes it, so a
     * later launch does not register the test again.
     */
    private static final String MARKER = "btb_splash_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Report lines collected on the client thread; flush moves serverLines into it before finish
     * writes the file.
     */
    private final List<String> report = new ArrayList<String>();
    /** Lines written from the server thread. */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    /**
     * Current stage of advance; -1 after finish stops all tick handling, and 99, set on an
     * exception, falls into the default branch that finishes.
     */
    private int step;
    /**
     * Client ticks still to skip before advance runs again; sampling continues during the wait.
     */
    private int wait;
    /**
     * Ticks counted while the main menu is shown; step 0 needs 40 of them before creating the
     * world.
     */
    private int menuTicks;

    // pool geometry
    private int px, gy, pz;
    /**
     * Splash counter value at the previous count; countSplashes reports the difference and moves
     * this forward, so each label covers only the splashes since the one before.
     */
    private long splashesBefore;

    /**
     * History length per sampled item, one entry per client tick. The waits between the drop in
     * step 3 and reportSamples in step 6 add up to more than 220 ticks, so the arrays are normally
     * full by then.
     */
    private static final int SAMPLE_TICKS = 220;
    /**
     * Only the first six sticks from dropOnePerBlock are traced.
     */
    private static final int SAMPLED_ITEMS = 6;
    /**
     * Entity ids of the sampled sticks, filled on the server thread and looked up in both the
     * client and the server world.
     */
    private final int[] sampleIds = new int[SAMPLED_ITEMS];
    /**
     * Per item and tick: client y, server y, an in-water flag and an on-ground flag; NaN in a y
     * array marks a tick where that world had no such entity.
     */
    private final double[][] sampleY = new double[SAMPLED_ITEMS][SAMPLE_TICKS];
    private final double[][] sampleServerY = new double[SAMPLED_ITEMS][SAMPLE_TICKS];
    private final boolean[][] sampleInWater = new boolean[SAMPLED_ITEMS][SAMPLE_TICKS];
    private final boolean[][] sampleOnGround = new boolean[SAMPLED_ITEMS][SAMPLE_TICKS];
    /**
     * Stays -1 until dropOnePerBlock sets it to 0 on the server thread; sampleClientItems then
     * increments it once per client tick up to SAMPLE_TICKS.
     */
    private int sampleTick = -1;

    private ItemSplashDevTest(File marker) {
        this.marker = marker;
    }

    /**
     * Registers a handler on the FML bus only when the marker is a regular file; otherwise nothing
     * is hooked and the class stays inert.
     */
    public static void registerIfRequested() {
        Minecraft mc = Minecraft.func_71410_x();
        File marker = new File(mc.field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new ItemSplashDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick in the END phase, and not at all after finish has set step to -1.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Sampling comes before the wait check, so heights are recorded on every tick, including
        // the ticks spent waiting.
        sampleClientItems();
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable failure) {
            // The failure and its stack go into the report, and step 99 makes the next advance
            // call finish, so the report file is still written.
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                // Step 0 waits for the main menu and then for 40 ticks on it before creating the
                // world with seed 4343, survival mode and the superflat world type.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                if (++menuTicks < 40) {
                    return;
                }
                mc.func_71371_a(
                        "btbsplashtest",
                        "btbsplashtest",
                        new WorldSettings(4343L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                next(0);
                return;
            case 1:
                // Polls until the client world and player exist and no screen is open, then gives
                // the world 60 ticks before building.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                next(60);
                return;
            case 2:
                // px and pz are the player's block column, and gy is the floored lower bound of
                // the player's box minus one; buildPool fills water up to and including gy.
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b) - 1;
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // Chat commands fix the difficulty, time and weather and turn off the daylight
                // cycle and mob spawning before any measurement.
                for (String command : new String[] { "/difficulty 0", "/time set 6000", "/weather clear",
                        "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // The pool is built by a server task; the 40-tick wait gives it time to run before
                // the teleport and the drop.
                onServer(() -> buildPool());
                next(40);
                return;
            case 3:
                // stand at the near edge of the pool and look down into it
                mc.field_71439_g.func_71165_d("/tp @p " + (px + 0.5) + " " + (gy + 2) + " " + (pz + 3.5));
                mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = 0.0F;
                mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 35.0F;
                // Sampling starts on the client once this server task has set sampleTick to 0.
                onServer(() -> dropOnePerBlock());
                next(60);
                return;
            case 4:
                // The A count runs from the baseline taken in buildPool, so it covers the whole
                // drop window.
                onServer(() -> countSplashes("A: 40 items dropped one per water block from 4 blocks up"));
                next(80);
                return;
            case 5:
                shot("sp01_pool");
                // B counts only the splashes in the 80 ticks after A, while the sticks sink and
                // rest.
                onServer(() -> countSplashes("B: the same items 80 ticks later, sinking and resting"));
                next(100);
                return;
            case 6:
                // By this point the sample arrays hold up to 220 ticks from the drop on.
                reportSamples();
                onServer(() -> dropOnStone());
                next(60);
                return;
            case 7:
                onServer(() -> countSplashes("C: 20 items dropped onto stone"));
                onServer(() -> dropStress());
                next(20);
                return;
            case 8:
                // Stats are captured 20 ticks after the 500-item drop, and again 100 ticks later
                // in step 9.
                onServer(() -> serverLines.add("stress: after the drop " + ItemSplashFix.statsForTest()));
                next(100);
                return;
            case 9:
                onServer(() -> {
                    countSplashes("D: 500 unstackable items over the pool (per-block throttle applies)");
                    serverLines.add("stress: 100 ticks later " + ItemSplashFix.statsForTest());
                    serverLines.add("items in the pool: " + itemsInPool());
                });
                // The five ticks give the step-9 server task time to add its lines before flush
                // copies them.
                next(5);
                return;
            case 10:
                shot("sp02_stress");
                // flush runs on the client thread; because serverLines is a CopyOnWriteArrayList,
                // the server thread can still append to it meanwhile.
                flush();
                next(1);
                return;
            default:
                // Reached after step 10 and also after an exception (step 99).
                finish();
                return;
        }
    }

    private World world() {
        // The integrated server's world for index 0, used by every server-side task here.
        return MinecraftServer.func_71276_C().func_71218_a(0);
    }

    /** Stone-walled pool, 9 by 9 with water 2 deep inside, plus a stone platform beside it. */
    private void buildPool() {
        // Covers x px-4..px+4, z pz+4..pz+12 and y gy-1..gy+1. The outer ring is stone on all
        // three layers. The inner 7 by 7 (x px-3..px+3, z pz+5..pz+11, 49 columns) gets water on
        // gy-1 and gy and is cleared on gy+1.
        World w = world();
        for (int x = px - 4; x <= px + 4; x++) {
            for (int z = pz + 4; z <= pz + 12; z++) {
                boolean edge = x == px - 4 || x == px + 4 || z == pz + 4 || z == pz + 12;
                for (int y = gy - 1; y <= gy + 1; y++) {
                    Block b = edge ? Blocks.field_150348_b : (y <= gy ? Blocks.field_150355_j : Blocks.field_150350_a);
                    w.func_147465_d(x, y, z, b, 0, 2);
                }
            }
        }
        // stone platform next to the pool, used by dropOnStone
        for (int x = px + 6; x <= px + 12; x++) {
            for (int z = pz + 4; z <= pz + 12; z++) {
                w.func_147465_d(x, gy + 1, z, Blocks.field_150348_b, 0, 2);
            }
        }
        // The baseline is taken after building, so the A count starts here.
        splashesBefore = ItemSplashFix.splashesForTest();
        serverLines.add("pool built; splashes so far " + splashesBefore);
    }

    /** A: one stick per water block; the first six are sampled tick by tick. */
    private void dropOnePerBlock() {
        World w = world();
        int dropped = 0;
        // Walks the inner 7 by 7 area one x column at a time. With 49 cells, the cap of 40 stops
        // after five full columns (35) plus five cells of the sixth.
        for (int x = px - 3; x <= px + 3 && dropped < 40; x++) {
            for (int z = pz + 5; z <= pz + 11 && dropped < 40; z++) {
                // Drops 3 to 5 start 15 blocks above gy and all others start 5 above, so sampled
                // items 0-2 and 3-5 compare short and long falls.
                double height = (dropped >= 3 && dropped < 6) ? 15.0 : 5.0;
                EntityItem item = drop(w, new ItemStack(Items.field_151055_y), x + 0.5, gy + height, z + 0.5);
                if (dropped < 6) {
                    // This id is what sampleClientItems looks up in both worlds.
                    sampleIds[dropped] = item.func_145782_y();
                }
                dropped++;
            }
        }
        sampleTick = 0;
        serverLines.add("dropped " + dropped + " sticks, one per water block");
    }

    private void sampleClientItems() {
        // Nothing is recorded before the drop, after 220 ticks, or while there is no client world.
        if (sampleTick < 0 || sampleTick >= SAMPLE_TICKS || mc.field_71441_e == null) {
            return;
        }
        MinecraftServer ms = MinecraftServer.func_71276_C();
        // The server world is read directly from the client thread for comparison; with no server,
        // every server height is NaN.
        World serverWorld = ms == null ? null : ms.func_71218_a(0);
        for (int i = 0; i < SAMPLED_ITEMS; i++) {
            Entity e = mc.field_71441_e.func_73045_a(sampleIds[i]);
            sampleY[i][sampleTick] = e == null ? Double.NaN : e.field_70163_u;
            Entity se = serverWorld == null ? null : serverWorld.func_73045_a(sampleIds[i]);
            sampleServerY[i][sampleTick] = se == null ? Double.NaN : se.field_70163_u;
            sampleInWater[i][sampleTick] = e != null && e.func_70055_a(Material.field_151586_h);
            sampleOnGround[i][sampleTick] = e != null && e.field_70122_E;
        }
        sampleTick++;
    }

    private void reportSamples() {
        // client/server height trace of two sampled items
        for (int i : new int[] { 0, 3 }) {
            StringBuilder trace = new StringBuilder("  item " + i + " client/server y by tick:");
            for (int t = 0; t < Math.min(sampleTick, 60); t++) {
                if (t >= 8 || i != 0) {
                    trace.append(' ').append(t).append(':')
                            .append(String.format(Locale.ROOT, "%.3f/%.3f", sampleY[i][t], sampleServerY[i][t]));
                }
            }
            report.add(trace.toString());
        }
        report.add("client-side descent of the sampled items (dy per client tick while in water, before landing):");
        for (int i = 0; i < SAMPLED_ITEMS; i++) {
            // first is the first tick seen in water; landed is the first tick at or after it with
            // the on-ground flag, and it ends the scan.
            int first = -1;
            int landed = -1;
            for (int t = 0; t < sampleTick; t++) {
                if (first < 0 && sampleInWater[i][t]) {
                    first = t;
                }
                if (first >= 0 && sampleOnGround[i][t]) {
                    landed = t;
                    break;
                }
            }
            if (first < 0) {
                report.add("  item " + i + ": never seen in water on the client");
                continue;
            }
            // Without a landing, the scan runs to the last recorded tick.
            int end = landed < 0 ? sampleTick : landed;
            // skip the fast part right after entry
            int settled = -1;
            // settled is the first tick after entry whose step is smaller than 0.03 in size; y
            // going 60.100 to 60.085 (0.015) settles there. NaN steps never qualify.
            for (int t = first + 1; t < end; t++) {
                if (Math.abs(sampleY[i][t] - sampleY[i][t - 1]) < 0.03) {
                    settled = t;
                    break;
                }
            }
            if (settled < 0) {
                report.add("  item " + i + ": entered water at tick " + first + " but never slowed down before " + end);
                continue;
            }
            int steps = 0;
            int up = 0;
            int odd = 0;
            double maxUp = 0.0;
            double sum = 0.0;
            StringBuilder anomalies = new StringBuilder();
            // Starting at settled keeps t-1 at or above first, so the previous index is always
            // valid; the loop stops before the landing tick.
            for (int t = settled; t < end; t++) {
                double dy = sampleY[i][t] - sampleY[i][t - 1];
                // Ticks where either height is NaN are left out of steps and the mean.
                if (Double.isNaN(dy)) {
                    continue;
                }
                steps++;
                sum += dy;
                // Upward means rising more than 0.0005. Off-pace means dy lies outside
                // -0.025..-0.005: -0.02 is on pace, while -0.03 and +0.001 are not, and the latter
                // also counts as upward.
                boolean upward = dy > 0.0005;
                boolean jump = Math.abs(dy + 0.015) > 0.01;
                if (upward) {
                    up++;
                    maxUp = Math.max(maxUp, dy);
                }
                if (jump) {
                    odd++;
                }
                // The anomaly text stops growing at 200 characters, but the counters keep
                // counting.
                if ((upward || jump) && anomalies.length() < 200) {
                    anomalies.append(' ').append(t).append(':').append(String.format(Locale.ROOT, "%+.3f", dy));
                }
            }
            // The mean is 0 when no step was counted, which avoids dividing by zero.
            report.add("  item " + i + ": water at tick " + first + ", settled " + settled + ", landed "
                    + (landed < 0 ? "not yet" : String.valueOf(landed)) + "; " + steps + " steps, mean "
                    + String.format(Locale.ROOT, "%.4f", steps == 0 ? 0.0 : sum / steps) + ", upward " + up + " (max "
                    + String.format(Locale.ROOT, "%.3f", maxUp) + "), off-pace " + odd
                    + (anomalies.length() == 0 ? "" : "; anomalies (tick:dy)" + anomalies));
        }
    }

    /** C: sticks dropped onto the stone platform next to the pool. */
    private void dropOnStone() {
        World w = world();
        // A 5 by 4 grid: x from px+7.5 to px+11.5 and z from pz+5.5 to pz+8.5, spawned at gy+5
        // above the platform laid at gy+1.
        for (int i = 0; i < 20; i++) {
            drop(w, new ItemStack(Items.field_151055_y), px + 7.5 + (i % 5), gy + 5.0, pz + 5.5 + (i / 5));
        }
        serverLines.add("dropped 20 sticks onto stone");
    }

    /** D: a mass drop of unstackable items over the pool. */
    private void dropStress() {
        World w = world();
        // 500 swords in 7 columns over the water. Row i/7 raises the spawn by 0.25, from gy+3 up
        // to gy+3+71*0.25 = gy+20.75, and the z offset cycles through the 7 inner rows.
        for (int i = 0; i < 500; i++) {
            drop(w, new ItemStack(Items.field_151041_m), px - 3 + (i % 7) + 0.5, gy + 3.0 + (i / 7) * 0.25,
                    pz + 5 + ((i / 7) % 7) + 0.5);
        }
        serverLines.add("dropped 500 wooden swords over the pool");
    }

    private static EntityItem drop(World w, ItemStack stack, double x, double y, double z) {
        EntityItem item = new EntityItem(w, x, y, z, stack);
        // Zero velocity, so each item falls straight down from its spawn point.
        item.field_70159_w = item.field_70181_x = item.field_70179_y = 0.0;
        item.field_145804_b = 40;
        // The entity is returned after spawning so callers can read its id.
        w.func_72838_d(item);
        return item;
    }

    private void countSplashes(String label) {
        long now = ItemSplashFix.splashesForTest();
        serverLines.add(label + ": " + (now - splashesBefore) + " splashes");
        splashesBefore = now;
    }

    private int itemsInPool() {
        // Box over the pool including its walls, from two below gy to six above; the upper corners
        // px+5 and pz+13 take in the last wall column and row.
        return world().func_72872_a(EntityItem.class, AxisAlignedBB.func_72330_a(px - 4, gy - 2, pz + 4, px + 5, gy + 6, pz + 13))
                .size();
    }

    private void onServer(Runnable task) {
        // Every world change and counter read goes through this queue onto the server thread.
        ServerThreadUtil.addScheduledTask(task);
    }

    /** Move the server-thread lines into the report. */
    private void flush() {
        while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
    }

    private void shot(String name) {
        // Saves name.png into the run directory at the current display size.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 first stops tick handling even if the writing below fails.
        step = -1;
        flush();
        try {
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(mc.field_71412_D, "btb_splash_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        marker.delete();
        mc.func_71400_g();
    }
}
