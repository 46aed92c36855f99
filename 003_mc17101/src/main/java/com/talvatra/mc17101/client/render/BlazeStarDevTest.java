package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.util.BlazeStar;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only end-to-end render test for the blaze star. Entirely inert unless a marker file exists:
 * create "btb_blaze_devtest.txt" in the game directory and launch — it auto-creates a creative
 * world, sets the time to a sequence of scenes, zooms the camera, aims at the star and at a
 * neighbour star, and writes screenshots plus a report into the game directory, then removes the
 * marker and quits the game. Delete the marker to disable.
 */
@SideOnly(Side.CLIENT)
public final class BlazeStarDevTest {
    private static final String MARKER = "btb_blaze_devtest.txt";
    private static final float ZOOM_FOV = 30f;
    // {label, worldDay, time-of-day tick, screenshot name (null = no shot)}
    private static final Object[][] SCENES = {
            {"8 nights before", 140, 18000, "blaze1_before"},
            {"rising, 22:00", 148, 16000, null},
            {"peak, midnight", 148, 18000, "blaze2_peak"},
            {"+3 nights", 151, 18000, null},
            {"+6 nights", 154, 18000, "blaze3_six_nights"},
            {"+8 nights (new moon)", 156, 18000, "blaze4_eight_nights"},
            {"+12 nights", 160, 18000, null}};

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    private int step;
    private int wait;
    private int scene;
    private float originalFov;
    private boolean originalClouds = true;

    private BlazeStarDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new BlazeStarDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END ticks count. A negative step marks the test as finished, and the handler stays
        // registered but does nothing.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        // Waits are in client ticks, 20 per second at normal rate, so next(60) pauses about 3
        // seconds.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement element : t.getStackTrace()) report.add("    at " + element);
            finish();
        }
    }

    private void advance() {
        switch (step) {
            case 0: // from the title screen: create the test world
                // Stays on step 0 until the title screen shows.
                if (!(mc.field_71462_r instanceof GuiMainMenu)) return;
                // Saved before anything changes, so finish() can restore them.
                originalFov = mc.field_71474_y.field_74334_X;
                originalClouds = mc.field_71474_y.field_74345_l;
                WorldSettings settings = new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false,
                        WorldType.field_77138_c);
                mc.func_71371_a("btbblazetest", "btbblazetest", settings.func_77166_b());
                next(0);
                return;
            case 1: // wait until the world is in
                // The world is usable once the world and player exist and no screen is open.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) return;
                next(60);
                return;
            case 2: // configure: frozen clock, clear sky, hidden GUI, no clouds, narrow FOV
                for (String command : new String[]{"/difficulty 0", "/gamerule doDaylightCycle false",
                        "/gamerule doMobSpawning false", "/weather clear"}) {
                    mc.field_71439_g.func_71165_d(command);
                }
                schedule();
                lightCurve();
                mc.field_71474_y.field_74319_N = true;
                mc.field_71474_y.field_74334_X = ZOOM_FOV;
                mc.field_71474_y.field_74345_l = false;
                // Sneak stays held between shots and is released only while aiming and taking the
                // screenshot.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
                scene = 0;
                next(40);
                return;
            case 3: // set the scene time and let the renderer catch up
                // Day 148 at tick 18000 gives 148*24000+18000 = 3,570,000.
                mc.field_71439_g.func_71165_d("/time set " + worldTime(scene));
                next(100);
                return;
            case 4: // aim at the star itself, release sneak
                aim(false);
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
                next(20);
                return;
            case 5: // screenshot, then hold sneak again
                if (SCENES[scene][3] != null) shot((String) SCENES[scene][3]);
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), true);
                next(30);
                return;
            case 6: // report brightness and elevation for this scene, then aim at the neighbour
                long time = mc.field_71441_e.func_72820_D();
                float[] truth = ShootingStarManager.blazeStarDirectionForTest(false, time);
                // The day is time/24000 and the moon phase is day % 8. Day 156 gives phase 4.
                report.add(String.format(Locale.ROOT, "%-22s day %d tick %5d moon phase %d: T CrB mag %.2f el %.1f -> %s",
                        SCENES[scene][0], time / 24000, time % 24000, (time / 24000) % 8,
                        BlazeStar.magnitude(time / 24000.0), truth[3], ShootingStarManager.lastIdentifiedForTest()));
                aim(true);
                next(30);
                return;
            case 7:
                report.add("    aim at Epsilon CrB (4.14) -> " + ShootingStarManager.lastIdentifiedForTest());
                // Jumps straight back to setting the scene time, with no wait, for the next scene.
                if (++scene < SCENES.length) {
                    step = 3;
                    return;
                }
                // exercise /star info once, then finish
                KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
                mc.field_71474_y.field_74319_N = false;
                mc.field_71474_y.field_74334_X = originalFov;
                // 140*24000 + 18000 = 3,378,000.
                mc.field_71439_g.func_71165_d("/time set 3378000"); // day 140, midnight
                next(40);
                return;
            case 8:
                mc.field_71439_g.func_71165_d("/star info");
                next(30);
                return;
            case 9:
                shot("blaze5_star_info");
                finish();
                return;
            default:
                finish();
        }
    }

    /** The scene's day and time-of-day tick, expressed in world time. */
    private static long worldTime(int scene) {
        // Unboxes the stored Integers and multiplies as long.
        return (int) SCENES[scene][1] * 24000L + (int) SCENES[scene][2];
    }

    private void aim(boolean neighbour) {
        float[] poke = ShootingStarManager.blazeStarDirectionForTest(neighbour, mc.field_71441_e.func_72820_D());
        // Treats the direction as a unit vector. (0,0,1) gives yaw 0, and straight up (0,1,0)
        // gives pitch -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-poke[0], poke[2]));
        float pitch = (float) -Math.toDegrees(Math.asin(poke[1]));
        // Sets the previous rotation too, so the rendered frame doesn't interpolate from the old
        // view.
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = pitch;
    }

    /** Reports the first nine outbursts with their world day, peak magnitude and spacing. */
    private void schedule() {
        long previous = Long.MIN_VALUE;
        // n runs 0 to 8 inclusive: nine outbursts.
        for (long n = 0; n <= 8; n += 1) {
            long day = BlazeStar.eruptionDay(n);
            // Years are counted as 365 days. Day 800 is year 2, day of year 70.
            report.add(String.format(Locale.ROOT, "outburst %d: world day %d (year %d, day of year %d), peak mag %.2f%s",
                    n, day, day / 365, day % 365, BlazeStar.peakMagnitude(n),
                    previous == Long.MIN_VALUE ? "" : String.format(Locale.ROOT, ", %.1f years after the last",
                            (day - previous) / 365.0)));
            previous = day;
        }
    }

    /**
     * Samples the magnitude hourly for 30 days from day 148, printing every 6 hours for the first
     * 16 days, and totals the time spent at magnitude 6.5 or brighter.
     */
    private void lightCurve() {
        StringBuilder line = new StringBuilder("light curve (day 148 +):");
        double visible = 0;
        // 721 hourly samples (0 to 720 inclusive). Each visible one adds 1/24 day.
        for (int i = 0; i <= 30 * 24; i++) {
            double day = 148 + i / 24.0;
            float mag = BlazeStar.magnitude(day);
            if (mag <= 6.5f) visible += 1.0 / 24;
            // Every 6th sample, only within the first 16 days.
            if (i % 6 == 0 && i <= 16 * 24) {
                line.append(String.format(Locale.ROOT, " %.2f=%.1f", day - 148, mag));
            }
        }
        report.add(line.toString());
        report.add(String.format(Locale.ROOT, "above mag 6.5 for %.1f days", visible));
        report.add(String.format(Locale.ROOT, "day 147.9 mag %.2f, day 1000 mag %.2f, next peak after day 200: %.2f",
                BlazeStar.magnitude(147.9), BlazeStar.magnitude(1000.0), BlazeStar.nextPeakDay(200.0)));
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private void next(int waitTicks) {
        step++;
        wait = waitTicks;
    }

    private void finish() {
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        mc.field_71474_y.field_74345_l = originalClouds;
        // originalFov is set only in step 0. If step 0 never ran, the current FOV stays.
        if (originalFov > 0) mc.field_71474_y.field_74334_X = originalFov;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, "btb_blaze_report.txt")), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Removing the marker keeps the test from running again on the next launch.
        if (!marker.delete()) marker.deleteOnExit();
        mc.func_71400_g(); // quit the game
    }
}
