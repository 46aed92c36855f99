package com.talvatra.mc17101.client.weather;

import com.talvatra.mc17101.handler.gameplay.FogWeather;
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
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ITickableSound;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * <b>Dev-time automated test</b>. Enabled by creating the {@code btb_weatherlogic_devtest.txt}
 * marker in the game dir (absent otherwise, so it is inert). It boots a <b>fresh creative world</b>,
 * drives gameplay through chat commands and records pass/fail to
 * {@code btb_weatherlogic_report.txt}, then removes the marker and shuts the game down.
 *
 * <p>Covers: {@code /weather fog} starts fog; rain and fog coexist; {@code /weather fog [seconds]}
 * auto-lifts; the weather character is repeatable, in range and smooth; a sandstorm blows in a
 * desert and its wind loop is replaced after being dropped; {@code /weather} tab completion offers
 * {@code fog}; a snow block ignores a bad block-light value while a snow layer in torchlight melts.
 */
@SideOnly(Side.CLIENT)
public final class WeatherLogicDevTest {

    private static final String MARKER = "btb_weatherlogic_devtest.txt";
    private static final String REPORT = "btb_weatherlogic_report.txt";
    private static final String WORLD = "btbweatherlogic";

    /** Steps run in order; {@link #next(int)} advances with a tick wait. */
    private int step;
    private int wait;
    private int menuTicks;

    private int passed;
    private int failed;
    private final List<String> report = new ArrayList<>();
    /**
     * Written from both the client tick and the server thread (through server() and the checks in
     * tabAndSnow), so it must tolerate concurrent appends.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final File marker;

    /** The desert the player is sent to ({@code x, y, z}); written by a server task, read here. */
    private volatile int[] desert;

    /** The wind loop that was dropped, kept so the next step can check it. */
    private ITickableSound droppedLoop;

    private WeatherLogicDevTest(File marker) {
        this.marker = marker;
    }

    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        // Without the marker nothing is registered and the class stays inert.
        if (!marker.isFile()) return;
        FMLCommonHandler.instance().bus().register(new WeatherLogicDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each tick advances at most once. A negative step means
        // finish() has already run.
        if (event.phase != TickEvent.Phase.END || step < 0) return;
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable t) {
            // Any client-side throw ends the run, and the report is still written.
            report.add("EXCEPTION at step " + step + ": " + t);
            for (StackTraceElement e : t.getStackTrace()) report.add("    at " + e);
            finish();
        }
    }

    private void advance() {
        Minecraft mc = Minecraft.func_71410_x();
        switch (step) {
            case 0:
                // Wait for the title menu, then create a fresh creative world.
                if (mc.field_71462_r instanceof GuiMainMenu && ++menuTicks >= 40) {
                    mc.func_71371_a(
                            WORLD,
                            WORLD,
                            new WorldSettings(4242L, WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77137_b)
                                    .func_77166_b());
                    // No wait. The world loads over several ticks, and step 1 polls until the
                    // player exists and no screen is open.
                    next(0);
                }
                return;
            case 1:
                // Lock the sky: no daylight cycle, no mob spawning, noon and clear weather.
                if (mc.field_71441_e != null && mc.field_71439_g != null && mc.field_71462_r == null) {
                    for (String cmd : new String[] {
                        "/gamerule doDaylightCycle false",
                        "/gamerule doMobSpawning false",
                        "/time set 6000",
                        "/weather clear"
                    }) {
                        mc.field_71439_g.func_71165_d(cmd);
                    }
                    // 60 ticks let the commands take effect before any checks.
                    next(60);
                }
                return;
            case 2:
                // The weather character is checked here; tab completion and snow on the server thread.
                character();
                server(this::tabAndSnow);
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather fog");
                next(40);
                return;
            case 3:
                check("/weather fog starts the fog on the server", FogWeather.INSTANCE.isFogging(), "");
                check(
                        "and the client hears of it",
                        clientFog(),
                        WeatherFx.describeForTest());
                // Start rain while the fog is on; the two must coexist.
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather rain");
                next(40);
                return;
            case 4:
                check("rain and fog can be on together", raining() && FogWeather.INSTANCE.isFogging(), "");
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather clear");
                next(40);
                return;
            case 5:
                check(
                        "/weather clear takes the fog and the rain",
                        !FogWeather.INSTANCE.isFogging() && !raining() && !clientFog(),
                        WeatherFx.describeForTest());
                // A timed fog lifts by itself.
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather fog 5");
                next(40);
                return;
            case 6:
                check("/weather fog 5 starts it", FogWeather.INSTANCE.isFogging() && clientFog(), "");
                // These 100 ticks plus the earlier 40 give 7 seconds after the command, past the
                // 5-second fog.
                next(100);
                return;
            case 7:
                check(
                        "and it lifts by itself after five seconds",
                        !FogWeather.INSTANCE.isFogging() && !clientFog(),
                        WeatherFx.describeForTest());
                // Find a desert on the server thread.
                server(() -> desert = locateDesert());
                next(20);
                return;
            case 8:
                // The server task has not run yet. The step stays put and is polled again every
                // tick until the desert is set.
                if (desert == null) return;
                // Adding 0.5 puts the player in the centre of the block.
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/tp @p " + (desert[0] + 0.5) + " " + desert[1] + " "
                        + (desert[2] + 0.5));
                // Shift the weather character ahead to a strong, quickly rising storm.
                WeatherFx.characterShiftForTest = fastStrongStorm();
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather rain");
                // 600 ticks (30 seconds at 20 ticks per second) leaves room for a storm that ramps
                // within 400 ticks.
                next(600);
                return;
            case 9:
                // The desert's storm is upon the player, and its wind loop is the one playing.
                check(
                        "a sandstorm blows in the desert",
                        WeatherFx.INSTANCE.stormNearby() > 0.3F,
                        WeatherFx.describeForTest());
                // With either volume at zero the loop cannot be judged, so the sound checks are
                // skipped rather than failed.
                if (!soundOn()) {
                    report.add("sound check skipped: the weather or master volume is at zero");
                    // Jumps straight to cleanup with no wait and no pass or fail counted. Step 11
                    // is never used.
                    step = 12;
                    return;
                }
                check("its wind loop plays", Sandstorm.INSTANCE.soundPlayingForTest(Minecraft.func_71410_x()), "");
                // Drop the loop and find out whether the sound manager will let a new one in.
                droppedLoop = Sandstorm.INSTANCE.soundForTest();
                Minecraft.func_71410_x().func_147118_V().func_147690_c();
                next(90);
                return;
            case 10:
                // The dropped loop must not be marked done, and a new loop must replace it.
                check(
                        "the dropped loop was never marked done (the trap the old check fell into)",
                        droppedLoop != null && !droppedLoop.func_147667_k()
                                && !Minecraft.func_71410_x().func_147118_V().func_147692_c(droppedLoop),
                        "");
                check(
                        "a new wind loop has taken its place and plays",
                        Sandstorm.INSTANCE.soundForTest() != droppedLoop
                                && Sandstorm.INSTANCE.soundPlayingForTest(Minecraft.func_71410_x()),
                        WeatherFx.describeForTest());
                // go on to the cleanup step
                step = 12;
                return;
            case 12:
                // The shift is cleared before the clear command, so later weather uses the real
                // character.
                WeatherFx.characterShiftForTest = 0L;
                Minecraft.func_71410_x().field_71439_g.func_71165_d("/weather clear");
                next(20);
                return;
            // Reached as step 13 after cleanup's next(20). It writes the report and quits.
            default:
                finish();
                return;
        }
    }

    /** The weather character, sampled at many world times, against its ranges and tick-to-tick change. */
    private void character() {
        boolean deterministic = true;
        boolean inRange = true;
        boolean continuous = true;
        String rangeDetail = "";
        float worstStep = 0f;
        // 10000 samples spaced 997 ticks apart, starting at 13 (e.g. s=2 gives base 2007), cover
        // about ten million ticks of world time.
        for (int s = 0; s < 10000; s++) {
            double base = s * 997.0 + 13.0;
            float[] v1 = snapshot(base);
            float[] v2 = snapshot(base); // same instant, recomputed
            float[] next = snapshot(base + 1.0); // one tick later
            float[][] bounds = {
                {0f, 1f}, {300f, 1800f}, {0f, 1f}, {100f, 1200f}, {0.6f, 1.5f}, {0.15f, 1f}, {0f, 1f}
            };
            for (int i = 0; i < v1.length; i++) {
                // Repeatable means bit-identical, so this compares exactly with no tolerance.
                if (v1[i] != v2[i]) deterministic = false;
                // A 1e-4 slack lets float rounding at the ends of a range pass.
                if (v1[i] < bounds[i][0] - 1e-4f || v1[i] > bounds[i][1] + 1e-4f) {
                    inRange = false;
                    rangeDetail = "value " + i + " = " + v1[i];
                }
                // The change is scaled by the value's span. For fogRampTicks (span 1500), the
                // 0.012 limit allows about 18 ticks of change per tick; for windFactor (span 0.9),
                // about 0.0108.
                float dv = Math.abs(next[i] - v1[i]) / (bounds[i][1] - bounds[i][0]);
                worstStep = Math.max(worstStep, dv);
                if (dv > 0.012f) continuous = false;
            }
        }
        check("the weather character repeats for the same world time", deterministic, "");
        check("every character value stays inside its range", inRange, rangeDetail);
        check("and changes smoothly from tick to tick", continuous, "steepest " + worstStep + " of its span per tick");
    }

    private static float[] snapshot(double worldTime) {
        return new float[] {
            WeatherCharacter.fogDensity(worldTime),
            WeatherCharacter.fogRampTicks(worldTime),
            WeatherCharacter.stormIntensity(worldTime),
            WeatherCharacter.stormRampTicks(worldTime),
            WeatherCharacter.windFactor(worldTime),
            WeatherCharacter.gustiness(worldTime),
            WeatherCharacter.gust(worldTime)
        };
    }

    /** Server-side checks for the tab completion and the snow block-light guard. */
    private void tabAndSnow() {
        // Takes the first listed player. An empty list throws, and server() records the exception
        // without ending the run.
        EntityPlayerMP player =
                (EntityPlayerMP) MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.get(0);

        // Tab completion: /weather must offer fog.
        List<?> completions = MinecraftServer.func_71276_C().func_71187_D().func_71558_b(player, "weather f");
        check("/weather offers fog when tabbing", completions != null && completions.contains("fog"), "" + completions);

        // A snow block must not melt on a bad block-light value of 15.
        WorldServer world = (WorldServer) player.field_70170_p;
        // The test blocks go three blocks off the player's column.
        int x = MathHelper.func_76128_c(player.field_70165_t) + 3;
        int z = MathHelper.func_76128_c(player.field_70161_v);
        int y = world.func_72825_h(x, z);
        // A fixed seed makes the random tick repeat from run to run.
        Random rand = new Random(1L);

        world.func_147449_b(x, y, z, Blocks.field_150433_aE);
        // The light is set after the block is placed and before its tick, so the tick sees the
        // value 15.
        world.func_72915_b(EnumSkyBlock.Block, x, y, z, 15);
        Blocks.field_150433_aE.func_149674_a(world, x, y, z, rand);
        check(
                "a snow block ignores a bad block-light value",
                world.func_147439_a(x, y, z) == Blocks.field_150433_aE,
                "");

        // A snow layer in torchlight still melts.
        world.func_147449_b(x, y + 1, z, Blocks.field_150431_aC);
        world.func_72915_b(EnumSkyBlock.Block, x, y + 1, z, 15);
        Blocks.field_150431_aC.func_149674_a(world, x, y + 1, z, rand);
        check("a snow layer in torchlight still melts", world.func_147439_a(x, y + 1, z) != Blocks.field_150431_aC, "");
    }

    /** Whether the client has the fog on, read from the weather effects' test description. */
    private boolean clientFog() {
        // Depends on the description starting with this exact prefix. Any other format reads as no
        // fog.
        return WeatherFx.describeForTest().startsWith("serverFog=true");
    }

    private static boolean raining() {
        // Reads only the first world in the server's array.
        return MinecraftServer.func_71276_C().field_71305_c[0].func_72912_H().func_76059_o();
    }

    private boolean soundOn() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71474_y.func_151438_a(SoundCategory.MASTER) > 0f
                && mc.field_71474_y.func_151438_a(SoundCategory.WEATHER) > 0f;
    }

    /**
     * The time shift, searched in steps of 4000 ticks, after which the weather is a strong storm
     * that rises within 400 ticks; 0 if none is found.
     */
    private long fastStrongStorm() {
        double now = Minecraft.func_71410_x().field_71441_e.func_82737_E();
        // Tries 4000 shifts, up to 15,996,000 ticks ahead. Returning 0 leaves the character
        // unshifted, so the sandstorm check may then fail.
        for (int t = 0; t < 4000; t++) {
            long span = t * 4000L;
            if (WeatherCharacter.stormIntensity(now + span) >= 0.6f
                    && WeatherCharacter.stormRampTicks(now + span) <= 400f) return span;
        }
        return 0L;
    }

    /** Finds a desert within 2048 blocks of the origin, falling back to the origin itself. */
    private static int[] locateDesert() {
        WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
        // A fixed seed and a 2048-block radius around the origin keep the search repeatable.
        ChunkPosition hit = world.func_72959_q()
                .func_150795_a(
                        0,
                        0,
                        2048,
                        Arrays.asList(BiomeGenBase.field_76769_d),
                        new Random(7L));
        // With no hit, the origin is used even though it may not be desert.
        int x = hit == null ? 0 : hit.field_151329_a;
        int z = hit == null ? 0 : hit.field_151328_c;
        // One block up, so the teleport lands above the surface the search returned.
        return new int[] {x, world.func_72825_h(x, z) + 1, z};
    }

    private void server(Runnable body) {
        ServerThreadUtil.addScheduledTask(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                // Server-thread failures go to the report but do not stop the steps.
                lines.add("EXCEPTION on the server thread: " + t);
                for (StackTraceElement e : t.getStackTrace()) lines.add("    at " + e);
            }
        });
    }

    /**
     * Synchronized because it runs on the client thread and on the server thread, and both threads
     * update the pass and fail counts.
     */
    private synchronized void check(String name, boolean result, String detail) {
        if (result) {
            passed++;
        } else {
            failed++;
        }
        lines.add((result ? "PASS " : "FAIL ") + name + " (" + detail + ")");
    }

    private void next(int waitTicks) {
        step++;
        wait = waitTicks;
    }

    private void finish() {
        step = -1;
        WeatherFx.characterShiftForTest = 0L;
        // Check lines follow any client exception text, and the RESULT line is then placed first.
        report.addAll(lines);
        lines.clear();
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(Minecraft.func_71410_x().field_71412_D, REPORT)), "UTF-8"));
            for (String line : report) out.println(line);
            out.close();
        } catch (Exception ignored) {
        }
        // Falls back to deletion at exit so the next launch does not run the test again.
        if (!marker.delete()) marker.deleteOnExit();
        Minecraft.func_71410_x().func_71400_g();
    }
}
