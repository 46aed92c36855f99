package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.util.ShootingStarSeeds;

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
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only acceptance test for the sky fixes, run when {@code btb_skyfix_devtest.txt} sits in the game
 * directory. It creates its own world from the title screen and drives itself.
 *
 * <p>It checks the geometry of the comet tail at several elevations, then that a total-clock correction
 * with the day cycle stopped leaves meteors and the aurora alone while a plain {@code /time set} still
 * clears them. Finally it looks for a comet high in the sky and takes screenshots of it and of the
 * horizon under a full and a new moon.
 *
 * <p>The report lands at {@code btb_skyfix_report.txt} in the game directory; the marker is deleted and
 * the game shuts down when the test ends.
 */
@SideOnly(Side.CLIENT)
public final class SkyFixDevTest {

    /**
     * Both files live in the game directory. Whether the marker exists is the only thing that
     * decides if the test runs.
     */
    private static final String MARKER = "btb_skyfix_devtest.txt";
    private static final String REPORT = "btb_skyfix_report.txt";

    /** In-world time of a midsummer new-moon midnight. */
    private static final long MIDSUMMER_NEW_MOON = 4_146_000L;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();

    /**
     * Current state of the step machine in advance(). It becomes -1 once finish() has run, and
     * onClientTick then returns at once.
     */
    private int step;
    /**
     * Client ticks to skip before advance() runs again. It is set only through next().
     */
    private int wait;
    private int menuTicks;
    private int passed;
    private int failed;

    /**
     * Transient count taken in step 3 and compared in step 4, after the clock nudge.
     */
    private int before;
    private long cometSeed = 1L;
    private int cometTries;
    private long bestCometSeed = 1L;
    /**
     * Starts below any possible elevation, so the first comet that is drawn becomes the best.
     */
    private float bestCometEl = -90F;
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    private SkyFixDevTest(File marker) {
        this.marker = marker;
    }

    /** Call once during client init; a normal play session never registers this. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Only a regular file counts. A directory with the marker's name does not start the test.
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
                .bus()
                .register(new SkyFixDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase drives the test, so each client tick advances it at most once.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Reapplied on every tick, including while waiting, so the view stays pinned through the
        // settle time before a shot.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throw, an Error included, goes into the report and ends the run through finish(). A
        // crashed run still leaves a report and closes the game.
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
            case 0: // at the title screen, create a world
                // menuTicks counts only while the title screen is showing. 40 ticks is two seconds
                // at 20 ticks per second.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                            "btbskyfix",
                            "btbskyfix",
                            new WorldSettings(
                                    5151L,
                                    WorldSettings.GameType.CREATIVE,
                                    false,
                                    false,
                                    WorldType.field_77138_c).func_77166_b());
                    // With no wait, step 1 starts polling on the next tick. It keeps returning
                    // until the world is loaded and no screen is open.
                    next(0);
                }
                return;

            case 1: // in the world: freeze the day cycle and settle at a midsummer new-moon midnight
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                // The time is set after the day cycle is frozen, so it stays put. 4_146_000 is day
                // 172 at time of day 18000, which is midnight. 172 mod 8 = 4 gives a new moon.
                for (String cmd : new String[] { "/gamerule doDaylightCycle false", "/gamerule doMobSpawning false",
                        "/weather clear", "/time set " + MIDSUMMER_NEW_MOON }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Hide the GUI so the screenshots show only the sky.
                mc.field_71474_y.field_74319_N = true;
                next(60);
                return;

            case 2: // tail geometry, then spawn a meteor and an aurora
                float worstBearing = 0F;
                float worstWidth = 0F;
                for (float el : new float[] { 20F, 45F, 70F, 85F }) {
                    // the width asked for is 2 degrees
                    float[] out = ShootingStarManager.cometTailGeometryForTest(100F, el, (float) Math.toRadians(60.0));
                    report.add(
                            String.format(
                                    Locale.ROOT,
                                    "  tail at elevation %.0f: bearing off by %.2f degrees, width %.2f degrees of 2 asked",
                                    el,
                                    out[0],
                                    out[1]));
                    worstBearing = Math.max(worstBearing, out[0]);
                    // The width error is relative to the 2 degrees asked: a width of 2.08 gives
                    // 0.04, or 4%, inside the 5% limit. The bearing error is in raw degrees.
                    worstWidth = Math.max(worstWidth, Math.abs(out[1] - 2F) / 2F);
                }
                check(
                        "a comet tail lies where it is meant to at every elevation",
                        worstBearing < 1F && worstWidth < 0.05F,
                        String.format(
                                Locale.ROOT,
                                "worst bearing error %.2f degrees, worst width error %.0f%%",
                                worstBearing,
                                worstWidth * 100F));

                // A fixed Random seed makes the chosen meteor seed the same on every run.
                long grazer = ShootingStarSeeds.findSeedInRange(99490, 99890, new Random(7L));
                ShootingStarManager.spawn(grazer, (byte) 0, 0F, 0F);
                ShootingStarManager.spawn(99L, (byte) 3, 2400F, 0F);
                next(10);
                return;

            case 3: // nudge the total clock forward, as a clock correction would
                // Step 2 spawned a meteor and an aurora, so at least two transients are expected
                // here.
                before = ShootingStarManager.transientCountForTest();
                mc.field_71441_e.func_82738_a(mc.field_71441_e.func_82737_E() + 40L);
                next(2);
                return;

            case 4:
                int after = ShootingStarManager.transientCountForTest();
                // before >= 2 keeps the check from passing when nothing was spawned.
                check(
                        "with the day cycle stopped, a total-clock correction leaves meteors and the aurora",
                        before >= 2 && after == before,
                        "before " + before + ", after " + after);
                // Time of day 20000 is set with /time set. The 30 ticks let the clearing take
                // effect before step 5 counts.
                mc.field_71439_g.func_71165_d("/time set " + (MIDSUMMER_NEW_MOON + 2000L));
                next(30);
                return;

            case 5:
                after = ShootingStarManager.transientCountForTest();
                check("a /time set still clears them", after == 0, "left " + after);
                // Back to the new-moon midnight for the comet search.
                mc.field_71439_g.func_71165_d("/time set " + MIDSUMMER_NEW_MOON);
                next(10);
                return;

            case 6: // find a comet that is clearly up, trying one seed after another
                ShootingStarManager.spawn(cometSeed, (byte) 4, 2400F, 0F);
                next(3);
                return;

            case 7:
                float[] alt = ShootingStarManager.cometAltAzForTest();
                // alt[0] is azimuth and alt[1] is elevation, as step 8 prints them. null means no
                // comet is drawn.
                if (alt != null && alt[1] > bestCometEl) {
                    bestCometEl = alt[1];
                    bestCometSeed = cometSeed;
                }
                // Each try takes five ticks: one to spawn, three waiting, one here. So the search
                // stops at 65 degrees or after 300 seeds, which is 1500 ticks.
                if (bestCometEl < 65F && ++cometTries < 300) {
                    cometSeed++;
                    step = 6;
                    return;
                }
                // respawn the highest comet found
                ShootingStarManager.spawn(bestCometSeed, (byte) 4, 2400F, 0F);
                // So step 8 reports the seed that was actually respawned.
                cometSeed = bestCometSeed;
                next(5);
                return;

            case 8: // aim at the comet and let it settle before the shot
                alt = ShootingStarManager.cometAltAzForTest();
                report.add(
                        alt == null ? "  no comet drawn"
                                : String.format(
                                        Locale.ROOT,
                                        "  comet seed %d at azimuth %.1f, elevation %.1f",
                                        cometSeed,
                                        alt[0],
                                        alt[1]));
                if (alt != null) {
                    // A comet below 12 degrees gives pitch 0, a level view. An elevation of 70
                    // gives pitch -58.
                    lookYaw = alt[0];
                    lookPitch = -Math.max(0F, alt[1] - 12F); // negative pitch looks up, a little below the comet
                    holdLook = true;
                }
                // 160 ticks (8 seconds) for the comet to settle before the shot.
                next(160);
                return;

            case 9: // shoot the comet, then fly up for the horizon shots
                shot("sf01_comet_high");
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                // Only the height changes to 150. The player keeps its x and z.
                mc.field_71439_g.func_71165_d(
                        "/tp @p " + mc.field_71439_g.field_70165_t + " 150 " + mc.field_71439_g.field_70161_v);
                // midnight under a full moon
                mc.field_71439_g.func_71165_d("/time set 18000");
                // Yaw 0 with a small positive pitch looks just below level, at the horizon.
                lookYaw = 0F;
                lookPitch = 6F;
                holdLook = true;
                next(100);
                return;

            case 10:
                shot("sf02_horizon_full_moon");
                // New-moon midnight for the second horizon shot, taken 40 ticks later.
                mc.field_71439_g.func_71165_d("/time set " + MIDSUMMER_NEW_MOON);
                next(40);
                return;

            case 11:
                shot("sf03_horizon_new_moon");
                next(5);
                return;

            default:
                finish();
        }
    }

    /**
     * Saves name.png in the game directory at the current window size and records the name in the
     * report.
     */
    private void shot(String name) {
        ScreenShotHelper.func_148259_a(
                mc.field_71412_D,
                name + ".png",
                mc.field_71443_c,
                mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void check(String what, boolean ok, String detail) {
        if (ok) {
            passed++;
        } else {
            failed++;
        }
        report.add((ok ? "PASS " : "FAIL ") + what + " (" + detail + ")");
    }

    /**
     * wait counts skipped ticks, so next(60) runs the next step on the 61st tick after this one.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Set first, so no later tick reaches advance() while the report is written and the game
        // shuts down.
        step = -1;
        holdLook = false;
        mc.field_71474_y.field_74319_N = false;
        // The summary goes at the top, ahead of every step line.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        // A report that cannot be written is dropped without notice, and shutdown still follows.
        try {
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(new File(mc.field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        // If the marker cannot be removed now, it goes when the JVM exits, so the next launch does
        // not rerun the test.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
