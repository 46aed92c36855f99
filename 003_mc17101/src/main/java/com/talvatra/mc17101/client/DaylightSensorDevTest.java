/*
 * Runs a scripted daylight-sensor test from the client tick once a marker file exists in the game
 * directory. onClientTick moves a step counter through advance, and the wait counter spaces the
 * steps out by a set number of ticks. Client steps open the world and send chat commands. World
 * work is queued onto the server thread through onServer, and those tasks append their results to
 * serverLines. finish is reached after the last step or after an exception; it writes the
 * collected lines to a report file, deletes the marker and shuts the client down.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.block.ModBlocks;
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
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Client-side half of the dev integration test for the inverted daylight detector.
 *
 * <p>A marker file in the run dir starts the test: the client enters a survival
 * test world, builds two daylight sensors with a lamp beside each, turns one of
 * them into an inverted detector and samples both levels plus the raw sky value
 * over a sweep of day times, in a thunderstorm and under a roof. Server-side
 * operations (building, time travel, power reads) are executed on the server
 * thread; the results land in {@code btb_daylight_report.txt} in the run dir.
 * Does nothing unless the marker exists.
 */
@SideOnly(Side.CLIENT)
public final class DaylightSensorDevTest {

    /**
     * Only its presence is checked and its contents are never read. finish deletes it so that the
     * next launch does not repeat the test.
     */
    private static final String MARKER = "btb_daylight_devtest.txt";

    // Day-cycle times to sample.
    private static final long[] TIMES = { 0L, 500L, 1000L, 2000L, 6000L, 10000L, 11000L,
        11500L, 12000L, 12500L, 13000L, 13500L, 14000L, 15000L, 18000L, 22000L, 22500L,
        23000L, 23500L };

    private final Minecraft mc;
    private final File marker;
    /**
     * Touched only on the client thread; finish writes it out one line per entry.
     */
    private final List<String> report = new ArrayList<>();
    /**
     * Written by tasks on the server thread and drained on the client thread, hence a
     * copy-on-write list rather than a plain one.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();

    /**
     * Current stage of advance. -1 stops the tick handler for good; 99, set after an exception,
     * matches no case and so lands in the finishing branch.
     */
    private int step;
    /**
     * Client ticks to skip before advance runs again. next(n) sets it, so next(0) runs the
     * following stage on the very next tick.
     */
    private int wait;
    /**
     * Ticks counted on the title screen; the world is created on the 40th.
     */
    private int menuTicks;
    /**
     * Next TIMES entry that step 3 will apply.
     */
    private int timeIndex;

    /**
     * Floored block coordinates captured in step 2, from which every build, roof and sample
     * position is offset. For example, px=10, gy=64, pz=-5 puts sensor A at (13, 65, -1) and its
     * lamp at (14, 65, -1).
     */
    private int px, gy, pz; // player standing position
    private Runnable pendingSample; // sample scheduled for the tick after its set is processed

    private DaylightSensorDevTest(File marker) {
        this.mc = Minecraft.func_71410_x();
        this.marker = marker;
    }

    /**
     * Registers a tick listener only when the marker file is present; without it the class does
     * nothing at all.
     */
    public static void registerIfRequested() {
        Minecraft mc = Minecraft.func_71410_x();
        File marker = new File(mc.field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
            .bus()
            .register(new DaylightSensorDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the script at most once. A
        // negative step means the test is over.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            step = 99;
        }
    }

    private void advance() {
        switch (step) {
            case 0 -> { // wait for the title menu, then open the test world
                if (mc.field_71462_r instanceof GuiMainMenu) {
                    // The world uses the fixed seed 4343 in survival mode. It is created only
                    // after 40 ticks on the title screen.
                    if (++menuTicks >= 40) {
                        mc.func_71371_a(
                            "btbdaylighttest",
                            "btbdaylighttest",
                            new WorldSettings(4343L, WorldSettings.GameType.SURVIVAL, false, false, WorldType.field_77138_c)
                                .func_77166_b());
                        next(0);
                    }
                }
            }
            case 1 -> { // in the world: wait for spawn, then set the stage
                // Spawning is treated as done once world and player exist and no screen is open.
                // Positions are captured 60 ticks later.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    next(60);
                }
            }
            case 2 -> { // client: capture position and disable interfering rules
                px = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
                gy = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
                pz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
                // These are sent through the client player like typed commands. They turn off
                // rain, mob spawning and the day cycle, so only the times set below drive the
                // sensors.
                for (String command : new String[] { "/difficulty 0", "/weather clear 100000",
                    "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false" }) {
                    mc.field_71439_g.func_71165_d(command);
                }
                // Building is queued on the server after the commands; 30 ticks pass before the
                // sweep starts.
                onServer(this::build);
                next(30);
            }
            case 3 -> { // server: fixed-time sweep over the day cycle
                // Each TIMES entry takes two rounds: set the time and park a sample for 25 ticks,
                // then queue the sample and wait 2 ticks. That is 29 ticks per entry, about 551
                // for all 19.
                if (pendingSample != null) {
                    onServer(pendingSample);
                    pendingSample = null;
                    wait = 2;
                } else if (timeIndex < TIMES.length) {
                    // The final local lets the lambdas keep this entry while timeIndex moves on.
                    final long time = TIMES[timeIndex++];
                    onServer(() -> {
                        world().func_72877_b(time);
                    });
                    pendingSample = () -> sample("time " + time);
                    wait = 25;
                } else {
                    next(1);
                }
            }
            case 4 -> { // server: noon in a thunderstorm
                onServer(() -> {
                    world().func_72877_b(6000L);
                    // Rain and thunder are both switched on with durations of 100000 ticks, so the
                    // storm cannot end during the 140-tick wait before step 5 samples it.
                    world().func_72912_H()
                        .func_76084_b(true);
                    world().func_72912_H()
                        .func_76080_g(100000);
                    world().func_72912_H()
                        .func_76069_a(true);
                    world().func_72912_H()
                        .func_76090_f(100000);
                });
                next(140);
            }
            case 5 -> { // server: sample the storm, then clear weather again
                onServer(() -> {
                    // The rain strength goes into the label so the report shows how heavy the
                    // storm was at the moment of sampling.
                    sample("noon in a thunderstorm (rain " + world().func_72867_j(1.0f) + ")");
                    world().func_72912_H()
                        .func_76084_b(false);
                    world().func_72912_H()
                        .func_76069_a(false);
                });
                next(140);
            }
            case 6 -> { // server: sample clear noon, then put a stone block over each sensor
                onServer(() -> {
                    sample("noon, clear again");
                    // Stone goes one block above each sensor so that step 7 samples both sensors
                    // covered.
                    world().func_147465_d(px + 3, gy + 2, pz + 4, Blocks.field_150348_b, 0, 3);
                    world().func_147465_d(px + 3, gy + 2, pz + 8, Blocks.field_150348_b, 0, 3);
                });
                next(45);
            }
            case 7 -> { // server: sample under the roof, remove it and go to midnight
                onServer(() -> {
                    sample("noon under a roof");
                    // Air replaces the two roof blocks before the clock jumps to midnight.
                    world().func_147465_d(px + 3, gy + 2, pz + 4, Blocks.field_150350_a, 0, 3);
                    world().func_147465_d(px + 3, gy + 2, pz + 8, Blocks.field_150350_a, 0, 3);
                    world().func_72877_b(18000L);
                });
                next(45);
            }
            case 8 -> { // server: toggle B back empty-handed, then right-click fresh sensors with stone
                onServer(this::toggleBackAndSneak);
                next(45);
            }
            case 9 -> { // server: final midnight sample
                onServer(() -> sample("midnight after toggling B back to a plain sensor"));
                next(5);
            }
            case 10 -> { // client: flush collected server lines into the report and finish
                while (!serverLines.isEmpty()) report.add(serverLines.remove(0));
                next(1);
            }
            default -> finish();
        }
    }

    /**
     * The overworld of the running integrated server. It is only called from tasks that run on the
     * server thread.
     */
    private WorldServer world() {
        return MinecraftServer.func_71276_C()
            .func_71218_a(0);
    }

    /**
     * Finds the server-side player by the client player's name, so server actions use the same
     * player.
     */
    private EntityPlayerMP player() {
        return MinecraftServer.func_71276_C()
            .func_71203_ab()
            .func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    private void build() {
        WorldServer w = world();
        EntityPlayerMP p = player();
        // Clearing the held slot makes the right-click below an empty-handed one.
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, null);
        w.func_147465_d(px + 3, gy + 1, pz + 4, Blocks.field_150453_bW, 0, 3); // A normal
        w.func_147465_d(px + 4, gy + 1, pz + 4, Blocks.field_150379_bu, 0, 3); // A lamp
        w.func_147465_d(px + 3, gy + 1, pz + 8, Blocks.field_150453_bW, 0, 3); // B normal
        w.func_147465_d(px + 4, gy + 1, pz + 8, Blocks.field_150379_bu, 0, 3); // B lamp
        w.func_72877_b(6000L);
        Blocks.field_150453_bW.func_149957_e(w, px + 3, gy + 1, pz + 4);
        Blocks.field_150453_bW.func_149957_e(w, px + 3, gy + 1, pz + 8);

        // Toggle B into an inverted detector with an empty-handed right-click.
        int before = w.func_72805_g(px + 3, gy + 1, pz + 8);
        // A null item on face 1 with hit point (0.5, 1.0, 0.5), i.e. the centre of the top face,
        // goes through the player's interaction manager as a real click does.
        boolean used = p.field_71134_c
            .func_73078_a(p, w, null, px + 3, gy + 1, pz + 8, 1, 0.5f, 1.0f, 0.5f);
        serverLines.add(
            "toggle B with an empty hand: activate returned " + used
                + ", block now "
                + name(w, px + 3, gy + 1, pz + 8)
                + ", power "
                + before
                + " -> "
                + w.func_72805_g(px + 3, gy + 1, pz + 8)
                + " in the same tick (A is "
                + w.func_72805_g(px + 3, gy + 1, pz + 4)
                + ")");
    }

    private void sample(String label) {
        WorldServer w = world();
        int a = w.func_72805_g(px + 3, gy + 1, pz + 4);
        int b = w.func_72805_g(px + 3, gy + 1, pz + 8);
        // Sky light at sensor A with the world's current subtraction taken off; the subtracted
        // amount is printed beside it.
        int sky = w.func_72972_b(EnumSkyBlock.Sky, px + 3, gy + 1, pz + 4) - w.field_73008_k;
        // The label is left-justified to 46 characters so the columns line up, and "lit " carries
        // a trailing space to match the width of "dark".
        serverLines.add(
            String.format(
                "  %-46s A(%s)=%2d  B(%s)=%2d  sum %2d  lamps A %s B %s  sky %d (subtracted %d)",
                label,
                shortName(w, px + 3, gy + 1, pz + 4),
                a,
                shortName(w, px + 3, gy + 1, pz + 8),
                b,
                a + b,
                w.func_147439_a(px + 4, gy + 1, pz + 4) == Blocks.field_150374_bv ? "lit " : "dark",
                w.func_147439_a(px + 4, gy + 1, pz + 8) == Blocks.field_150374_bv ? "lit " : "dark",
                sky,
                w.field_73008_k));
    }

    /**
     * Runs at midnight. It first reverts B, then tries stone clicks on two new sensors at z
     * offsets 12 and 14 so that A and B stay as they are.
     */
    private void toggleBackAndSneak() {
        WorldServer w = world();
        EntityPlayerMP p = player();
        // Back to a plain sensor.
        int before = w.func_72805_g(px + 3, gy + 1, pz + 8);
        boolean used = p.field_71134_c
            .func_73078_a(p, w, null, px + 3, gy + 1, pz + 8, 1, 0.5f, 1.0f, 0.5f);
        serverLines.add(
            "toggle B back with an empty hand at midnight: returned " + used
                + ", block now "
                + name(w, px + 3, gy + 1, pz + 8)
                + ", power "
                + before
                + " -> "
                + w.func_72805_g(px + 3, gy + 1, pz + 8));

        // A fresh plain sensor: sneak + right-click with stone.
        w.func_147465_d(px + 3, gy + 1, pz + 12, Blocks.field_150453_bW, 0, 3);
        ItemStack stone = new ItemStack(Blocks.field_150348_b, 8);
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, stone);
        // Sneaking is switched on only around this one click.
        p.func_70095_a(true); // sneaking
        boolean sneakUsed = p.field_71134_c
            .func_73078_a(p, w, stone, px + 3, gy + 1, pz + 12, 1, 0.5f, 1.0f, 0.5f);
        p.func_70095_a(false);
        serverLines.add(
            "sneak + right-click with stone on a plain sensor: returned " + sneakUsed
                + ", sensor now "
                + name(w, px + 3, gy + 1, pz + 12)
                + ", block above "
                + name(w, px + 3, gy + 2, pz + 12)
                + ", stone left "
                + stone.field_77994_a);

        // Another fresh sensor: right-click with stone without sneaking.
        w.func_147465_d(px + 3, gy + 1, pz + 14, Blocks.field_150453_bW, 0, 3);
        // Reuses the same stack as the sneak click, so the stone count carried over from that
        // click shows in this line.
        boolean plainUsed = p.field_71134_c
            .func_73078_a(p, w, stone, px + 3, gy + 1, pz + 14, 1, 0.5f, 1.0f, 0.5f);
        serverLines.add(
            "right-click with stone, not sneaking: returned " + plainUsed
                + ", sensor now "
                + name(w, px + 3, gy + 1, pz + 14)
                + ", block above "
                + name(w, px + 3, gy + 2, pz + 14)
                + ", stone left "
                + stone.field_77994_a);
        // Leaves the player empty-handed again.
        p.field_71071_by.func_70299_a(p.field_71071_by.field_70461_c, null);
    }

    /**
     * Gives a readable block name for report lines. The two sensor kinds get fixed names; any
     * other block is shown by its unlocalized name.
     */
    private static String name(WorldServer w, int x, int y, int z) {
        Block b = w.func_147439_a(x, y, z);
        if (b == Blocks.field_150453_bW) {
            return "daylight sensor";
        }
        if (b == ModBlocks.INVERTED_DAYLIGHT_DETECTOR) {
            return "INVERTED sensor";
        }
        return b.func_149739_a();
    }

    /**
     * Three-letter tag for the sample columns; any other block shows as "?".
     */
    private static String shortName(WorldServer w, int x, int y, int z) {
        Block b = w.func_147439_a(x, y, z);
        return b == ModBlocks.INVERTED_DAYLIGHT_DETECTOR ? "inv" : b == Blocks.field_150453_bW ? "day" : "?";
    }

    private void onServer(Runnable task) {
        // Runs the task on the server thread.
        ServerThreadUtil.addScheduledTask(task);
    }

    /**
     * Moves to the next stage and sets how many ticks to skip before it runs.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    /**
     * Setting step to -1 first stops the tick handler. Undrained server lines are appended and the
     * report is written as UTF-8, with write errors ignored. The marker is then removed so the
     * test does not restart, and the client is shut down.
     */
    private void finish() {
        step = -1;
        report.addAll(serverLines);
        serverLines.clear();
        try {
            PrintWriter out = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, "btb_daylight_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        marker.delete();
        mc.func_71400_g();
    }
}
