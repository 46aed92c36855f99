package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.core.config.ModConfig;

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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Dev-only performance and look test, run when {@code btb_sky_stress_devtest.txt} sits in the game
 * directory. It creates its own world from the title screen and drives itself.
 *
 * <p>Each scene sets the time, the custom sky, the clock and the sneak key, lets the sky settle, then
 * samples frame times and the game's own fps figure together with the sky pass statistics. Some scenes
 * also leave a screenshot.
 *
 * <p>The report lands at {@code btb_sky_stress_report.txt} in the game directory; the game shuts down
 * when the test ends.
 */
@SideOnly(Side.CLIENT)
public final class SkyStressTest {

    /**
     * The report name, btb_sky_stress_report.txt, is written out literally in finish().
     */
    private static final String MARKER = "btb_sky_stress_devtest.txt";

    /** How long to let each scene settle and how long to sample it afterwards. */
    private static final int SETTLE_TICKS = 160;

    /**
     * 200 client ticks of sampling per scene, ten seconds at 20 ticks per second.
     */
    private static final int SAMPLE_TICKS = 200;

    /**
     * Day 172 at time of day 18000 (midnight). 172 mod 8 = 4 is a new moon.
     */
    private static final long MIDSUMMER_NEW_MOON = 4_146_000L;
    /**
     * 96_000 ticks (four days) after MIDSUMMER_NEW_MOON. That is day 176, phase 0, a full moon,
     * still at midnight.
     */
    private static final long MIDSUMMER_FULL_MOON = 4_242_000L;
    /**
     * Day 4 at time of day 18000. Phase 4 is a new moon.
     */
    private static final long WINTER_NEW_MOON = 114_000L;

    /** One measured setup: time, events, custom sky, pitch, optional screenshot, clock and sneak state. */
    private static final class Scene {

        final String name;
        final long time;
        final boolean events;
        final boolean customSky;
        final float pitch;
        final String shot;
        final boolean clockRunning;
        final boolean sneaking;

        /**
         * Shorthand for a scene with the day cycle stopped and the sneak key released.
         */
        Scene(String name, long time, boolean events, boolean customSky, float pitch, String shot) {
            this(name, time, events, customSky, pitch, shot, false, false);
        }

        Scene(String name, long time, boolean events, boolean customSky, float pitch, String shot, boolean clockRunning,
                boolean sneaking) {
            this.name = name;
            this.time = time;
            this.events = events;
            this.customSky = customSky;
            this.pitch = pitch;
            this.shot = shot;
            this.clockRunning = clockRunning;
            this.sneaking = sneaking;
        }
    }

    /**
     * Negative pitch looks up, so -30 fills most of the view with sky. Scenes run in array order,
     * and only a non-null shot leaves a screenshot.
     */
    private static final Scene[] SCENES = new Scene[] {
            new Scene("day", 6_000L, false, true, -30F, null),
            new Scene("winter new moon midnight", WINTER_NEW_MOON, false, true, -30F, "sk01_winter"),
            new Scene("midsummer new moon midnight", MIDSUMMER_NEW_MOON, false, true, -30F, "sk02_midsummer"),
            // Straight down.
            new Scene("midsummer new moon, looking at the ground", MIDSUMMER_NEW_MOON, false, true, 89F, null),
            new Scene("midsummer new moon, custom sky off", MIDSUMMER_NEW_MOON, false, false, -30F, null),
            new Scene("midsummer full moon midnight", MIDSUMMER_FULL_MOON, false, true, -30F, "sk03_fullmoon"),
            new Scene("midsummer new moon, clock running", MIDSUMMER_NEW_MOON, false, true, -30F, null, true, false),
            new Scene("midsummer new moon, sneaking", MIDSUMMER_NEW_MOON, false, true, -30F, null, false, true),
            new Scene("midsummer new moon with every event", MIDSUMMER_NEW_MOON, true, true, -30F, "sk04_events"), };

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<String>();
    private final List<Long> frameSamples = new ArrayList<Long>(); // render tick spacing, nanoseconds
    private final List<Integer> fpsSamples = new ArrayList<Integer>(); // read from the game's debug string

    private int step;
    private int wait;
    private int menuTicks;
    private int scene;
    private boolean holdLook;
    private float lookPitch;
    /**
     * Read by onRenderTick and set by the step machine. It is true only between step 4 and step 5.
     */
    private volatile boolean sampling;
    /**
     * Updated on every render tick, sampling or not, so the first gap in a window is a real frame
     * time. It is 0 only before the first render tick.
     */
    private long lastFrameNanos;
    /**
     * Saved in step 2 and written back in finish().
     */
    private boolean originalCustomSky;

    private SkyStressTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance()
                .bus()
                .register(new SkyStressTest(marker));
    }

    /** The wall-clock spacing between render ticks is taken as the frame time. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase counts, so each frame yields one gap.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        long now = System.nanoTime();
        if (sampling && lastFrameNanos != 0L) {
            frameSamples.add(now - lastFrameNanos);
        }
        lastFrameNanos = now;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Yaw is held at 0, and the pitch is reapplied every tick, including during waits.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 0F;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        // Runs before the wait check, so fps is sampled on every tick of the window, not just when
        // a step runs.
        if (sampling) {
            sampleFps();
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throw is reported and ends the run through finish(). finish() still writes the
        // report and restores the settings.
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
                // Waits 40 ticks at the title screen before creating the world.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                            "btbskystress",
                            "btbskystress",
                            new WorldSettings(
                                    4949L,
                                    WorldSettings.GameType.CREATIVE,
                                    false,
                                    false,
                                    WorldType.field_77138_c).func_77166_b());
                    next(0);
                }
                return;

            case 1:
                // Polls until the world is loaded and no screen is open, then gives it 60 more
                // ticks.
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                next(60);
                return;

            case 2:
                // Peaceful, clear weather, a frozen clock and no mob spawning.
                for (String cmd : new String[] { "/difficulty 0", "/weather clear", "/gamerule doDaylightCycle false",
                        "/gamerule doMobSpawning false" }) {
                    mc.field_71439_g.func_71165_d(cmd);
                }
                // Remember the custom-sky setting to restore it, and hide the GUI for the screenshots.
                originalCustomSky = ModConfig.customSkyEnabled;
                mc.field_71474_y.field_74319_N = true;
                report.add(
                        "window " + mc.field_71443_c
                                + "x"
                                + mc.field_71440_d
                                + ", render distance "
                                + mc.field_71474_y.field_151451_c
                                + ", custom sky "
                                + originalCustomSky);
                // Scene index shared by steps 3 to 5. Step 3 ends the run once it passes the last
                // scene.
                scene = 0;
                next(40);
                return;

            case 3:
                if (scene >= SCENES.length) {
                    finish();
                    return;
                }
                Scene sc = SCENES[scene];
                // Each scene sets every mode itself, so nothing carries over from the previous one.
                ModConfig.customSkyEnabled = sc.customSky;
                // The boolean concatenates as true or false, so each scene sets its own day-cycle
                // rule.
                mc.field_71439_g.func_71165_d("/gamerule doDaylightCycle " + sc.clockRunning);
                KeyBinding.func_74510_a(
                        mc.field_71474_y.field_74311_E.func_151463_i(),
                        sc.sneaking);
                // The time is set after the day-cycle rule, so a stopped clock stays at the
                // scene's moment.
                mc.field_71439_g.func_71165_d("/time set " + sc.time);
                lookPitch = sc.pitch;
                holdLook = true;
                // Events start only for the events scene. The 160 settle ticks let them come up
                // before sampling.
                if (sc.events) {
                    startEvents();
                }
                next(SETTLE_TICKS);
                return;

            case 4: // sample frame times, fps and the sky pass statistics
                // Samples from the settle period are dropped, so only this scene's window is
                // measured.
                frameSamples.clear();
                fpsSamples.clear();
                ShootingStarManager.resetPassStatsForTest();
                sampling = true;
                next(SAMPLE_TICKS);
                return;

            case 5:
                sampling = false;
                Scene done = SCENES[scene];
                report.add(done.name + ": " + frameStats() + "; " + ShootingStarManager.passStatsForTest());
                if (done.shot != null) {
                    shot(done.shot);
                }
                scene++;
                // Returns to step 3 directly, since next() would move past it. There is a 5-tick
                // pause before the next scene.
                step = 3;
                wait = 5;
                return;

            default:
                finish();
        }
    }

    private void startEvents() {
        // Take the first seed whose first random float falls below 0.12 as the aurora storm seed.
        long storm;
        // Random is deterministic, so this finds the same smallest seed, counting up from 1, on
        // every run.
        for (storm = 1L; new Random(storm).nextFloat() >= 0.12F; storm++) {}
        ShootingStarManager.spawn(storm, (byte) 3, 2400F, 0F);
        // The shower command is sent four times.
        for (String cmd : new String[] { "/star comet", "/star procession", "/star superbolide", "/star bolide",
                "/star fireball", "/star earthgrazer", "/star shower", "/star shower", "/star shower", "/star shower" }) {
            mc.field_71439_g.func_71165_d(cmd);
        }
        report.add(
                "events: aurora storm seed " + storm
                        + ", comet, procession, 4 single meteors, 32 shower meteors");
    }

    private String frameStats() {
        if (frameSamples.isEmpty()) {
            return "no frames";
        }
        // Sorting a copy leaves frameSamples in arrival order.
        List<Long> sorted = new ArrayList<Long>(frameSamples);
        Collections.sort(sorted);
        long sum = 0L;
        for (long v : sorted) {
            sum += v;
        }
        double avgMs = sum / (double) sorted.size() / 1_000_000.0;
        // Index of the slowest 1%: 1000 frames gives 990, the 991st smallest. Math.min keeps the
        // index inside the list.
        double p99Ms = sorted.get(Math.min(sorted.size() - 1, (int) (sorted.size() * 0.99)))
                .longValue() / 1_000_000.0;
        // fps as the game reports it, the minimum as well as the average
        int fpsMin = Integer.MAX_VALUE;
        long fpsSum = 0L;
        // fpsMin starts at Integer.MAX_VALUE, but an empty list reports 0 instead.
        for (int f : fpsSamples) {
            fpsMin = Math.min(fpsMin, f);
            fpsSum += f;
        }
        // The fps average uses integer division, so samples of 59, 60 and 61 give 60.
        return String.format(
                Locale.ROOT,
                "frame avg %.2f ms, slowest 1%% %.2f ms over %d frames, fps avg %d min %d",
                avgMs,
                p99Ms,
                sorted.size(),
                fpsSamples.isEmpty() ? 0 : fpsSum / fpsSamples.size(),
                fpsSamples.isEmpty() ? 0 : fpsMin);
    }

    /** Reads the frame rate from the start of the game's debug string, up to {@code " fps"}. */
    private void sampleFps() {
        String hud = mc.field_71426_K;
        int at = hud == null ? -1 : hud.indexOf(" fps");
        // at > 0 requires text before " fps". A string starting "60 fps" gives 60, while a missing
        // or leading " fps" adds no sample.
        if (at > 0) {
            try {
                fpsSamples.add(Integer.valueOf(hud.substring(0, at).trim()));
            } catch (NumberFormatException ignored) {
                // skip a sample that does not parse
            }
        }
    }

    /**
     * Saves name.png in the game directory at the current window size.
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

    /**
     * next(160) runs the following step on the 161st tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        // Stops the tick handler before the report is written and the game stops.
        step = -1;
        sampling = false;
        // Release the sneak key the sneaking scene may have left held.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
        // Restores the value read in step 2.
        ModConfig.customSkyEnabled = originalCustomSky;
        mc.field_71474_y.field_74319_N = false;
        // A report that cannot be written is dropped silently, and the game still shuts down.
        try {
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(new File(mc.field_71412_D, "btb_sky_stress_report.txt")),
                            "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {}
        // Removing the marker keeps the next launch from running the test again.
        marker.delete();
        mc.func_71400_g();
    }
}
