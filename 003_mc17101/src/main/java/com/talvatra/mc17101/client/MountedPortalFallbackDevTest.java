/*
 * Runs an end-to-end check of MountedPortalTravel inside a running client, but only when a marker
 * file is in the game folder. A client tick handler walks a numbered step machine. It creates a
 * creative world, spawns a horse named Porter and seats the player on it, then sends the rider
 * toward dimension -1 twice: once while onJoin refuses the horse, and once normally. After each
 * trip it checks where rider and horse ended up. World changes and checks run on the server thread
 * through onServer, while the client thread only advances steps and counts down waits, so the
 * report and counters use thread-safe types. finish writes the report, deletes the marker, leaves
 * the world and calls func_71400_g.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.handler.bugfix.portal.MountedPortalTravel;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Тест {@code MountedPortalTravel}. Пишет репорт в
 * btb_portalfallback_report.txt в папке игры и сам закрывает игру.
 * Между шагами ждёт заданное число тиков ({@link #wait}).
 */
@SideOnly(Side.CLIENT)
public final class MountedPortalFallbackDevTest {

    /**
     * The test registers only while this file exists, and finish deletes it, so each marker runs
     * one pass.
     */
    private static final String MARKER = "btb_portalfallback_devtest.txt";
    private static final String REPORT = "btb_portalfallback_report.txt";
    /**
     * Used both as the save folder name and as the world's display name.
     */
    private static final String WORLD = "btbportalfallback";
    /**
     * porter finds the horse by this name, so any other horse in a dimension is ignored.
     */
    private static final String NAME = "Porter";

    /** ~2 минуты при 20 тиках в секунду. */
    private static final int WATCHDOG_TICKS = 2400;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    /**
     * Filled from both the client and the server thread, so it needs a list that tolerates
     * concurrent adds and iteration.
     */
    private final List<String> report = new CopyOnWriteArrayList<>();
    private final AtomicInteger passed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();

    /** Видит и серверная сторона; активен только внутри шага 3. */
    private volatile boolean refuseNetherHorse;
    /**
     * Written on the server thread in step 2 and compared there in steps 4 and 7. It is volatile
     * because it is a field shared between threads.
     */
    private volatile UUID porterId;
    /**
     * A value of -1 marks the run as finished, and onClientTick then ignores ticks. The step
     * fields below it are touched only by the client thread.
     */
    private int step;
    private int wait;
    private int lastStep = -1;
    /**
     * Counts client ticks spent on one step value. Waits started by next count toward the new
     * step, but the longest wait is 120 ticks, far under the 2400 limit.
     */
    private int sameStepTicks;
    private int menuTicks;

    private MountedPortalFallbackDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        // Resolved against the client's game folder, the same base that finish uses for the
        // report.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }

        MountedPortalFallbackDevTest test = new MountedPortalFallbackDevTest(marker);
        // The tick event is registered on the FML bus and the join event on the Forge bus, so the
        // instance goes on both.
        FMLCommonHandler.instance().bus().register(test);
        MinecraftForge.EVENT_BUS.register(test);
    }

    /** Пока включён отказ, не пускает коня в Nether, как мог бы
     *  сделать другой мод. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onJoin(EntityJoinWorldEvent event) {
        // Acts only when refusal is on, the world's field_72995_K flag is false, and the world's
        // provider value is -1. All other joins pass through untouched.
        if (!refuseNetherHorse || event.world.field_72995_K || event.world.field_73011_w.field_76574_g != -1) {
            return;
        }

        if (event.entity instanceof EntityHorse) {
            event.setCanceled(true);
            report.add("  (refused a horse joining the Nether, as a mod might)");
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }

        // Watchdog: if the step number stays the same for more than 2400 ticks (for example, a
        // world that never loads in step 1), the run is reported as stuck and finished instead of
        // hanging.
        if (step == lastStep) {
            if (++sameStepTicks > WATCHDOG_TICKS) {
                report.add("WATCHDOG: stuck at step " + step + " (screen " + mc.field_71462_r + ")");
                finish();
                return;
            }
        } else {
            lastStep = step;
            sameStepTicks = 0;
        }

        // A wait set by next swallows that many whole ticks before advance runs again. For
        // example, next(60) skips 60 ticks.
        if (wait > 0) {
            wait--;
            return;
        }

        try {
            // Exceptions thrown here end the run with a stack trace in the report. Failures inside
            // onServer tasks are caught separately and do not stop the steps.
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0:
                if (mc.field_71462_r instanceof GuiMainMenu) {
                    // Lingers 40 ticks on the main menu before creating the world. Until the menu
                    // shows up, step 0 simply retries each tick.
                    if (++menuTicks < 40) {
                        return;
                    }
                    mc.func_71371_a(WORLD, WORLD, new WorldSettings(6161L, WorldSettings.GameType.CREATIVE, false, false,
                        WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                return;

            case 1:
                // Holds step 1 until the world and player exist and no screen is open. It then
                // allows 60 more ticks before issuing commands.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                next(60);
                return;

            case 2:
                // Без мобов и на мирной сложности.
                mc.field_71439_g.func_71165_d("/gamerule doMobSpawning false");
                mc.field_71439_g.func_71165_d("/difficulty 0");

                // Everything from here on is queued to the server thread, so the waits passed to
                // next also give the server time to run each task before the following step reads
                // its results.
                onServer(() -> {
                    EntityPlayerMP player = player();
                    EntityHorse horse = new EntityHorse(player.field_70170_p);
                    horse.func_110234_j(true);
                    horse.func_94058_c(NAME);
                    horse.func_110251_o(true);
                    horse.func_70012_b(player.field_70165_t, player.field_70121_D.field_72338_b, player.field_70161_v, 0, 0);
                    player.field_70170_p.func_72838_d(horse);
                    porterId = horse.func_110124_au();
                    player.func_70078_a(horse);
                });
                next(20);
                return;

            case 3:
                // The refusal flag is set and cleared within one server task, and the finally
                // block clears it even if travelTogether throws, so that step 6 can move the horse
                // normally.
                onServer(() -> {
                    EntityPlayerMP player = player();
                    check(player.field_70154_o instanceof EntityHorse, "the player sits on Porter in the Overworld");
                    // Отказ коню действует только на время перехода.
                    refuseNetherHorse = true;
                    boolean travelled;
                    try {
                        travelled = MountedPortalTravel.travelTogether(player, -1);
                    } finally {
                        refuseNetherHorse = false;
                    }
                    report.add("travel with the horse refused: travelled " + travelled + ", player now in " + player.field_71093_bK);
                });
                next(60);
                return;

            case 4:
                onServer(() -> {
                    EntityPlayerMP player = player();
                    EntityHorse left = porter(0);
                    check(player.field_71093_bK == -1 && player.field_70154_o == null, "the rider arrived in the Nether alone");
                    // Expects the refused horse to stay behind as the same entity with
                    // field_71088_bW above zero. The message includes its rounded coordinates, or
                    // MISSING when porter(0) finds nothing.
                    check(left != null
                        && left.func_110124_au().equals(porterId)
                        && left.field_71088_bW > 0,
                        "Porter still stands in the Overworld, same UUID, on the portal cooldown" + (left == null ? " (MISSING)" : " at " + (int) left.field_70165_t + "," + (int) left.field_70163_u + "," + (int) left.field_70161_v));
                    check(porter(-1) == null, "no Porter in the Nether");
                    // Возвращаем игрока в Overworld напрямую.
                    player.func_71027_c(0);
                });
                next(100);
                return;

            case 5:
                onServer(() -> {
                    EntityPlayerMP player = player();
                    EntityHorse horse = porter(0);
                    check(player.field_71093_bK == 0 && horse != null, "back in the Overworld beside Porter");
                    // Without a horse there is nothing to remount, so the task stops after
                    // recording the failure.
                    if (horse == null) {
                        return;
                    }

                    // Moves Porter to the player's feet before mounting, because the player came
                    // back on its own and may be elsewhere.
                    horse.func_70012_b(player.field_70165_t, player.field_70121_D.field_72338_b, player.field_70161_v, 0, 0);
                    player.func_70078_a(horse);
                });
                next(20);
                return;

            case 6:
                onServer(() -> {
                    EntityPlayerMP player = player();
                    boolean travelled = MountedPortalTravel.travelTogether(player, -1);
                    report.add("normal travel: travelled " + travelled + ", player now in " + player.field_71093_bK);
                });
                // Allows 120 ticks for the cross-dimension move and remount to settle before step
                // 7 checks the result.
                next(120);
                return;

            case 7:
                onServer(() -> {
                    EntityPlayerMP player = player();
                    EntityHorse moved = porter(-1);
                    check(moved != null && moved.func_110124_au().equals(porterId), "Porter arrived in the Nether with the same UUID");
                    check(player.field_70154_o == moved && moved != null, "the rider is back in the saddle in the Nether");
                    check(porter(0) == null, "nothing of Porter is left in the Overworld");
                });
                next(10);
                return;

            // Any step past 7 ends the run.
            default:
                finish();
        }
    }

    private static EntityPlayerMP player() {
        // Takes the first entry of the server's player list, so at least one player must be
        // present. In this single-player run that entry is the tester.
        return (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);
    }

    /**
     * Scans the loaded entities of the given dimension and skips dead horses and those not named
     * Porter. If several match, it notes a duplicate in the report and returns the last one. It
     * returns null when none is found.
     */
    private EntityHorse porter(int dimension) {
        WorldServer world = MinecraftServer.func_71276_C().func_71218_a(dimension);
        EntityHorse found = null;
        for (Object e : world.field_72996_f) {
            if (!(e instanceof EntityHorse)) {
                continue;
            }

            EntityHorse horse = (EntityHorse) e;
            if (horse.field_70128_L || !NAME.equals(horse.func_94057_bL())) {
                continue;
            }

            if (found != null) {
                report.add("  two live Porter in dimension " + dimension + "!");
            }
            found = horse;
        }
        return found;
    }

    /**
     * Runs the task on the server thread and records any Throwable in the report rather than
     * letting it escape there.
     */
    private void onServer(Runnable task) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                report.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement frame : t.getStackTrace()) {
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
        step++;
        wait = ticks;
    }

    private void finish() {
        // Setting step to -1 stops further ticks, and clearing refuseNetherHorse keeps later horse
        // joins unaffected.
        step = -1;
        refuseNetherHorse = false;
        // Puts the summary at index 0 so the report opens with the totals, for example "RESULT: 7
        // passed, 1 failed".
        report.add(0, "RESULT: " + passed.get() + " passed, " + failed.get() + " failed");

        try {
            // The report is written as UTF-8, one entry per line, and any write error is swallowed
            // so shutdown still goes ahead.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)),
                "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }

        // If the marker cannot be deleted now, it is scheduled for deletion at JVM exit so the
        // next launch does not rerun the test.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }

        // Leaves the loaded world and shows the main menu only when a world is present. This also
        // covers a watchdog or exception that fires before the world loaded.
        World world = mc.field_71441_e;
        if (world != null) {
            mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            mc.func_147108_a(new GuiMainMenu());
        }

        mc.func_71400_g();
    }
}
