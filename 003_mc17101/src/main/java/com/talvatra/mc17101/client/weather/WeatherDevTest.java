/*
 * Runs a scripted visual test of the weather effects as a state machine driven by client ticks.
 * The step counter picks what each tick does, and the wait counter holds it for a number of ticks
 * between steps. The run creates and joins a test world and sends setup commands. It then follows
 * one branch: fog and sandstorm shots (steps 4-17), moon shots (50-53), rain surfaces (60-62) or a
 * desert border scan (70-74). Anything that touches the server world is passed to
 * ServerThreadUtil.addScheduledTask, and later steps poll volatile fields until those results
 * appear. Every step adds lines to an in-memory report, which finish writes to a file before
 * deleting the marker and calling func_71400_g.
 */
package com.talvatra.mc17101.client.weather;

import com.talvatra.mc17101.client.sound.RainSurfaceSounds;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.ChunkPosition;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.WorldChunkManager;

/**
 * One-shot visual test of the weather effects. It only runs when a marker file
 * exists in the Minecraft folder; when done it writes a report, deletes the
 * marker and shuts the game down.
 */
@SideOnly(Side.CLIENT)
public final class WeatherDevTest {
    /**
     * Name of the marker file looked up in the field_71412_D folder by registerIfRequested; finish
     * deletes it so the next launch does not run the test again.
     */
    private static final String MARKER = "btb_weather_devtest.txt";

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final List<String> report = new ArrayList<>();
    /**
     * step is the state machine position and -1 means stopped; wait is the number of ticks to skip
     * before the next advance; menuTicks and joinRetries track the retry logic of step 1.
     */
    private int step, wait, menuTicks, joinRetries;
    /**
     * Written on the server thread in step 2 and polled on the client tick in step 3, so they are
     * volatile; each holds { x, y, z, found flag } from locate.
     */
    private volatile int[] plains, desert;
    private final boolean moonOnly, rainOnly, borderOnly;
    /**
     * Written last in step 70, so a non-null value tells step 71 that borderSpots and borderNotes
     * are already set.
     */
    private volatile int[][] borderLines;
    private volatile int[][][] borderSpots;    // per border line: 3 spots on each side of the border
    private volatile List<String> borderNotes; // report lines for the border scan, built on the server thread
    /**
     * borderLine and borderSpot index the spot being shot in borderSpots; chunkWait counts the
     * 20-tick re-checks of step 73.
     */
    private int borderLine, borderSpot, chunkWait;

    // Runs on the server thread: builds an iron roof above the player and patches
    // of different surfaces around them; with build false it only clears the roof.
    private void buildRainSurfaces(boolean build) {
        // The task reads the first player of world index 0 on the server thread, so it assumes the
        // player has joined by the time it runs.
        ServerThreadUtil.addScheduledTask(new Runnable() {
            @Override
            public void run() {
                WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
                EntityPlayer player = (EntityPlayer) world.field_73010_i.get(0);
                int px = MathHelper.func_76128_c(player.field_70165_t);
                int pz = MathHelper.func_76128_c(player.field_70161_v);
                int feet = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
                // Iron roof above the player, or air to remove it
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // A 5x5 layer three blocks above the feet block, so the player stands in a
                        // covered 5x5 area.
                        world.func_147449_b(px + dx, feet + 3, pz + dz,
                                build ? Blocks.field_150339_S
                                      : Blocks.field_150350_a);
                    }
                }
                // Clearing only removes the roof; the surface patches stay in place.
                if (!build) {
                    return;
                }
                // Four patches, one per surface material, around the player
                for (int a = -1; a <= 1; a++) {
                    for (int b = 4; b <= 6; b++) {
                        // Each patch is 3x3, four to six blocks out from the player: glass toward
                        // +x, wood toward -x, leaves toward -z, and water one block lower toward
                        // +z.
                        world.func_147449_b(px + b, feet, pz + a, Blocks.field_150359_w); // glass
                        world.func_147449_b(px - b, feet, pz + a, Blocks.field_150344_f); // wood
                        world.func_147449_b(px + a, feet, pz - b, Blocks.field_150362_t); // leaves
                        world.func_147449_b(px + a, feet - 1, pz + b, Blocks.field_150355_j); // water
                    }
                }
            }
        });
    }

    // The marker's contents choose a single test mode: moon, rain or border
    private WeatherDevTest(File marker) {
        this.marker = marker;
        String mode = "";
        try {
            // A read failure leaves mode empty, so all three flags are false and the full fog and
            // sandstorm sequence runs.
            mode = new String(Files.readAllBytes(marker.toPath()), "UTF-8");
        } catch (Exception ignored) {
        }
        // Several keywords can match at once; step 3 tests moon, then rain, then border, so the
        // first match in that order wins.
        moonOnly = mode.contains("moon");
        rainOnly = mode.contains("rain");
        borderOnly = mode.contains("border");
    }

    private static boolean isDesert(BiomeGenBase biome) {
        // Matches either of the two listed biomes, or any biome whose field_76756_M is 128 above
        // the first one's; null gives false.
        return biome == BiomeGenBase.field_76769_d || biome == BiomeGenBase.field_76786_s
                || (biome != null && biome.field_76756_M == BiomeGenBase.field_76769_d.field_76756_M + 128);
    }

    private static boolean isForest(BiomeGenBase biome) {
        // Only the five listed biomes count; null gives false.
        return biome == BiomeGenBase.field_76767_f || biome == BiomeGenBase.field_76785_t
                || biome == BiomeGenBase.field_150583_P || biome == BiomeGenBase.field_150582_Q
                || biome == BiomeGenBase.field_150585_R;
    }

    // A rainy, non-snowy biome, excluding a few listed water-side biomes
    private static boolean isRainyLand(BiomeGenBase biome) {
        // Null gives false before any method is called on the biome.
        return biome != null && !biome.func_76746_c() && biome.func_76738_d()
                && biome != BiomeGenBase.field_76781_i && biome != BiomeGenBase.field_76771_b
                && biome != BiomeGenBase.field_150575_M && biome != BiomeGenBase.field_76787_r;
    }

    // Forests only, or any rainy land biome
    private static boolean isGreen(BiomeGenBase biome, boolean forestOnly) {
        // Selects which biome test counts as the green side of a border in both scan passes.
        return forestOnly ? isForest(biome) : isRainyLand(biome);
    }

    /**
     * Tries the forest-only pass first and runs the broader rainy-land pass only if the first
     * finds nothing, so the world may be scanned twice.
     */
    private static int[] locateBorder(boolean desertEast) {
        // Prefer a border with forest; fall back to any rainy land
        for (boolean forestOnly : new boolean[] { true, false }) {
            int[] line = locateBorder(desertEast, forestOnly);
            if (line != null) {
                return line;
            }
        }
        return null;
    }

    /**
     * Samples a coarse grid: 129 rows of z, 64 apart, and 513 columns of x, 16 apart, comparing
     * each column with the one 16 blocks east. Both lookups go through the server world's chunk
     * manager, so this runs on the server thread.
     */
    private static int[] locateBorder(boolean desertEast, boolean forestOnly) {
        // { x of the last column west of the border, z of the line, desert-east flag, forest-only flag }
        WorldChunkManager biomes = MinecraftServer.func_71276_C().field_71305_c[0].func_72959_q();
        for (int z = -4096; z <= 4096; z += 64) {
            for (int x = -4096; x <= 4096; x += 16) {
                BiomeGenBase west = biomes.func_76935_a(x, z);
                BiomeGenBase east = biomes.func_76935_a(x + 16, z);
                if (!(desertEast ? isGreen(west, forestOnly) && isDesert(east)
                        : isDesert(west) && isGreen(east, forestOnly))) {
                    continue;
                }
                // Refines the 16-block gap to one column: x0 walks east while the next column
                // still belongs to the west side. For example, at x = 32 with green through 36 and
                // desert from 37, x0 stops at 36.
                int x0 = x;
                while (x0 < x + 16 && (desertEast ? isGreen(biomes.func_76935_a(x0 + 1, z), forestOnly)
                                                  : isDesert(biomes.func_76935_a(x0 + 1, z)))) {
                    x0++;
                }
                boolean clean = true;
                // Requires 24 unbroken columns on each side: west from x0 down to x0 - 23 and east
                // from x0 + 1 to x0 + 24. Any break rejects this crossing, and the scan moves on
                // to the next grid cell.
                for (int k = 1; k <= 24 && clean; k++) {
                    BiomeGenBase w = biomes.func_76935_a(x0 + 1 - k, z);
                    BiomeGenBase e = biomes.func_76935_a(x0 + k, z);
                    clean = desertEast ? isGreen(w, forestOnly) && isDesert(e)
                                       : isDesert(w) && isGreen(e, forestOnly);
                }
                if (clean) {
                    return new int[] { x0, z, desertEast ? 1 : 0, forestOnly ? 1 : 0 };
                }
            }
        }
        return null;
    }

    // Distances from the border: deep in the desert toward the border, then out into the other side
    private static final int[] BORDER_DEPTHS = { 22, 12, 5 };

    /**
     * Builds six spots along the border row, using the depths in order on the desert side and in
     * reverse on the other side: 22, 12, 5, then 5, 12, 22. For x0 = 100 with desert to the east,
     * the desert spots sit at x 122, 112 and 105 and the green spots at x 96, 89 and 79. Both
     * sides are measured symmetrically, since x0 + 1 and x0 are each one column from the border.
     */
    private static int[][] borderSpotsFor(int[] line) {
        WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
        boolean desertEast = line[2] == 1;
        int[][] spots = new int[BORDER_DEPTHS.length * 2][];
        for (int i = 0; i < spots.length; i++) {
            boolean desertSide = i < BORDER_DEPTHS.length;
            int depth = desertSide ? BORDER_DEPTHS[i]
                                   : BORDER_DEPTHS[spots.length - 1 - i];
            // A spot lies east of the border when it is on the desert side and the desert is east,
            // or on the green side and the desert is west.
            boolean eastSide = desertSide == desertEast;
            int x = eastSide ? line[0] + depth : line[0] + 1 - depth;
            int z = line[1];
            world.field_73059_b.func_73158_c(x >> 4, z >> 4);   // load the chunk before reading its height
            int y = world.func_72825_h(x, z) + 1;
            // { x, y, z, yaw facing the border, signed distance from the border }
            spots[i] = new int[] { x, y, z, eastSide ? 90 : 270, desertSide ? -depth : depth };
        }
        return spots;
    }

    // Shift to a strong sandstorm that ramps up quickly, for the border shots
    private long strongFastStorm() {
        // Tries shifts 0, 4000 and onward, up to 1999 * 4000 ticks past the current world time. It
        // returns the first shift whose storm intensity is at least 0.75 and whose ramp is at most
        // 400 ticks.
        double now = mc.field_71441_e.func_82737_E();
        for (int i = 0; i < 2000; i++) {
            long shift = i * 4000L;
            if (WeatherCharacter.stormIntensity(now + shift) >= 0.75f
                    && WeatherCharacter.stormRampTicks(now + shift) <= 400f) {
                return shift;
            }
        }
        // Falls back to the strongest of the 400 sampled storm shifts; this also adds a picks line
        // to the report.
        return pick(false)[2];
    }

    // Steps 70-74: find desert borders and take shots at spots on both sides
    private void advanceBorder() {
        switch (step) {
        case 70:
            // The whole scan runs on the server thread, looking for one border with desert to the
            // east and one with desert to the west, so at most two lines.
            ServerThreadUtil.addScheduledTask(() -> {
                List<int[]> lines = new ArrayList<>();
                for (boolean desertEast : new boolean[] { true, false }) {
                    int[] line = locateBorder(desertEast);
                    if (line != null) lines.add(line);
                }
                int[][][] spots = new int[lines.size()][][];
                for (int i = 0; i < spots.length; i++) {
                    spots[i] = borderSpotsFor(lines.get(i));
                }
                // The report lines are built here, on the server thread that owns the biome lookups.
                List<String> notes = new ArrayList<>();
                for (int[] line : lines) {
                    // Each note names the biome field_76791_y read nine columns into the
                    // non-desert side: x0 - 8 when the desert is east, x0 + 9 when it is west.
                    notes.add("border at x " + line[0] + "|" + (line[0] + 1) + ", z " + line[1]
                            + ", desert " + (line[2] == 1 ? "east" : "west") + " of "
                            + (line[3] == 1 ? "forest" : "rainy land") + ": "
                            + MinecraftServer.func_71276_C().field_71305_c[0].func_72959_q()
                                    .func_76935_a(line[2] == 1 ? line[0] - 8 : line[0] + 9,
                                            line[1]).field_76791_y);
                }
                if (lines.isEmpty()) {
                    // Diagnostic fallback: over the same grid, counts each non-desert biome name
                    // that sits next to a desert. The TreeMap prints these sorted by name.
                    notes.add("no desert-forest border found; what deserts border here:");
                    Map<String, Integer> seen = new TreeMap<String, Integer>();
                    WorldChunkManager biomes = MinecraftServer.func_71276_C().field_71305_c[0]
                            .func_72959_q();
                    for (int z = -4096; z <= 4096; z += 64) {
                        for (int x = -4096; x <= 4096; x += 16) {
                            BiomeGenBase a = biomes.func_76935_a(x, z);
                            BiomeGenBase b = biomes.func_76935_a(x + 16, z);
                            if (isDesert(a) != isDesert(b)) {
                                String other = (isDesert(a) ? b : a).field_76791_y;
                                seen.put(other, (seen.containsKey(other) ? seen.get(other) : 0) + 1);
                            }
                        }
                    }
                    notes.add("  " + seen);
                }
                // Notes and spots first: the next step waits on borderLines
                borderNotes = notes;
                borderSpots = spots;
                borderLines = lines.toArray(new int[0][]);
            });
            // Step 71 then polls every tick, because wait stays 0 while it returns early.
            next(20);
            return;
        case 71:
            if (borderLines == null) {
                return;   // scan still running
            }
            report.addAll(borderNotes);
            // With no border found, the run jumps to 998, which reaches the finishing default case
            // of advance on the next tick.
            if (borderLines.length == 0) {
                step = 998;
                return;
            }
            // The storm shift stays in force for every border shot, and describeCharacters logs
            // six events before the first one.
            WeatherFx.characterShiftForTest = strongFastStorm();
            describeCharacters();
            // The first spot of the first line is the deep desert spot, where the storm builds
            // before the walk toward the border begins.
            teleport(borderSpots[0][0], borderSpots[0][0][3]);
            mc.field_71439_g.func_71165_d("/weather rain");
            next(600);   // let the rain and the storm build up
            return;
        case 72: {
            int[] spot = borderSpots[borderLine][borderSpot];
            teleport(spot, spot[3]);
            // Every border shot looks slightly downward at pitch 8.
            mc.field_71439_g.field_70125_A = 8.0f;
            chunkWait = 0;
            next(20);
            return;
        }
        case 73: {
            int[] spot = borderSpots[borderLine][borderSpot];
            // Wait for the chunk, not a fixed time: /tp to a never-visited corner
            // spends seconds loading before any shot could render
            boolean arrived = !mc.field_71441_e.func_72938_d(spot[0], spot[2]).func_76621_g()
                    && mc.field_71439_g.field_70163_u > 20.0;
            // The player is checked up to 60 times, 20 ticks apart, so roughly 1200 ticks, before
            // the shot goes ahead anyway and the missing chunk is recorded.
            if (!arrived && ++chunkWait < 60) {
                // Setting wait without calling next keeps step at 73, so the check repeats.
                wait = 20;   // re-run this step: chunk still loading
                return;
            }
            if (!arrived) {
                report.add("chunk at " + spot[0] + ", " + spot[2] + " never arrived");
            }
            // Yaw and pitch are set again after arrival, just before the settling wait.
            mc.field_71439_g.field_70177_z = spot[3];
            mc.field_71439_g.field_70125_A = 8.0f;
            next(140);   // let the scene settle
            return;
        }
        case 74: {
            int[] spot = borderSpots[borderLine][borderSpot];
            // Any positive distance is labelled forest, even when the line came from the
            // rainy-land pass.
            String side = spot[4] < 0 ? "desert" : "forest";
            String name = "wxb" + borderLine + "_" + (borderSpot + 1) + "_" + side + Math.abs(spot[4]);
            state("border " + borderLine + " " + side + " " + Math.abs(spot[4])
                    + " blocks in, wind (" + fmt(Sandstorm.INSTANCE.windX()) + ", "
                    + fmt(Sandstorm.INSTANCE.windZ()) + "), particles " + mc.field_71452_i.func_78869_b());
            shot(name);
            // Walks all six spots of a line before moving to the next line; two lines give twelve
            // shots.
            if (++borderSpot >= borderSpots[borderLine].length) {
                borderSpot = 0;
                if (++borderLine >= borderSpots.length) {
                    step = 998;   // all border lines done: finish
                    return;
                }
            }
            // wait is still 0 here, so the next spot's teleport happens on the next tick.
            step = 72;   // on to the next spot
            return;
        }
        }
        finish();   // unknown step: stand down
    }

    public static void registerIfRequested() {
        // The tick handler is registered only when the marker is a regular file; otherwise the
        // test does nothing.
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        FMLCommonHandler.instance().bus().register(new WeatherDevTest(marker));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick at the END phase; after finish sets step to -1, the handler
        // stays registered but idle.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // A wait of n skips n ticks, so the next advance runs on the tick after that.
        if (wait > 0) {
            wait--;
            return;
        }
        try {
            advance();
        } catch (Throwable failure) {
            // The exception and each stack frame go into the report, and finish still writes the
            // report and closes the game.
            report.add("EXCEPTION at step " + step + ": " + failure);
            for (StackTraceElement frame : failure.getStackTrace()) {
                report.add("    at " + frame);
            }
            finish();
        }
    }

    private void advance() {
        // Steps 70 through 997 belong to the border branch; 998 falls through to the finishing
        // default below.
        if (step >= 70 && step < 998) {
            advanceBorder();
            return;
        }
        switch (step) {
        case 0:
            // Polled every tick until the main menu shows, because wait stays 0.
            if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                return;   // wait for the main menu
            }
            // Creates a creative world named btbweathertest with seed 4242 and
            // WorldType.field_77137_b.
            mc.func_71371_a("btbweathertest", "btbweathertest", new WorldSettings(4242L,
                    WorldSettings.GameType.CREATIVE, false, false, WorldType.field_77137_b).func_77166_b());
            next(0);
            return;
        case 1:
            // If joining drops back to the main menu, retry the world creation
            // twice before giving up
            if (mc.field_71441_e == null && mc.field_71462_r instanceof GuiMainMenu
                    && ++menuTicks > 40) {
                menuTicks = 0;
                if (joinRetries++ < 2) {
                    report.add("bumped back to the main menu while joining; retry " + joinRetries);
                    step = 0;
                    return;   // re-enter the world creation on the main menu
                }
                report.add("could not join the test world");
                finish();
                return;
            }
            // The run goes on only once field_71441_e and field_71439_g are set and no screen is
            // open.
            if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                return;
            }
            next(60);
            return;
        case 2:
            for (String command : new String[] { "/difficulty 0", "/gamerule doDaylightCycle false",
                    "/gamerule doMobSpawning false", "/time set 6000", "/weather clear" }) {
                mc.field_71439_g.func_71165_d(command);
            }
            // finish sets this back to false.
            mc.field_71474_y.field_74319_N = true;   // hide the GUI for the screenshots
            // Both biome searches run on the server thread; step 3 waits until both fields are
            // set.
            ServerThreadUtil.addScheduledTask(new Runnable() {
                @Override
                public void run() {
                    plains = locate(BiomeGenBase.field_76772_c, BiomeGenBase.field_76767_f);
                    desert = locate(BiomeGenBase.field_76769_d, BiomeGenBase.field_76786_s);
                }
            });
            next(40);
            return;
        case 3:
            if (plains == null || desert == null) {
                return;
            }
            // The fourth element of each array is 1 when a biome was found and 0 when locate fell
            // back to 0, 0.
            report.add("plains at " + Arrays.toString(plains) + ", desert at " + Arrays.toString(desert));
            teleport(plains, 0.0f);
            // Each single-mode branch jumps straight to its own step range, skipping steps 4-17.
            if (moonOnly) {
                mc.field_71439_g.func_71165_d("/time set 1554000");
                step = 50;
                wait = 160;
                return;
            }
            if (rainOnly) {
                step = 60;
                wait = 160;
                return;
            }
            if (borderOnly) {
                step = 70;
                wait = 20;
                return;
            }
            next(160);
            return;
        case 4:
            state("clear plains");
            shot("wx01_plains_clear");
            describeCharacters();
            mc.field_71439_g.func_71165_d("/weather fog 900");
            // The fog has 1900 ticks to roll in before step 5 fixes the thinnest pick.
            next(1900);   // let the fog roll in
            return;
        case 5:
            // Index 0 of the picks is the lowest sampled value, 1 the median, 2 the highest.
            WeatherFx.characterShiftForTest = pick(true)[0];   // thin
            next(4);
            return;
        case 6:
        case 7:
        case 8: {
            // Steps 6, 7 and 8 share one body: step - 6 selects the label, step - 4 numbers the
            // shot, and step - 5 chooses the next pick. So step 6 shoots thin and sets medium, and
            // step 7 shoots medium and sets thick.
            String name = new String[] { "thin", "medium", "thick" }[step - 6];
            state("fog " + name);
            shot("wx0" + (step - 4) + "_fog_" + name);   // wx02..wx04
            if (step < 8) {
                WeatherFx.characterShiftForTest = pick(true)[step - 5];   // medium, thick
                next(4);
            } else {
                // A shift of 0 removes the test override before the desert part begins.
                WeatherFx.characterShiftForTest = 0L;
                mc.field_71439_g.func_71165_d("/weather clear");
                teleport(desert, 0.0f);
                next(200);   // let the weather clear and the desert load
            }
            return;
        }
        case 9:
            state("clear desert");
            shot("wx05_desert_clear");
            mc.field_71439_g.func_71165_d("/weather rain");
            next(1300);   // let the sandstorm build up
            return;
        case 10:
            WeatherFx.characterShiftForTest = pick(false)[0];   // weak
            next(4);
            return;
        case 11:
        case 12:
        case 13: {
            // Same pattern as the fog steps: step - 5 gives shots wx06 to wx08, and step - 10
            // gives pick indexes 1 and 2.
            String name = new String[] { "weak", "medium", "strong" }[step - 11];
            state("sandstorm " + name);
            shot("wx0" + (step - 5) + "_sandstorm_" + name);   // wx06..wx08
            if (step < 13) {
                WeatherFx.characterShiftForTest = pick(false)[step - 10];   // medium, strong
                next(4);
            } else {
                // gustLog counts ticks for step 14, which runs every tick while wait is 0.
                gustLog = 0;
                next(1);
            }
            return;
        }
        case 14:
            // Logs at t+0, t+20 and onward to t+200, so eleven lines, then moves on after the
            // 201st tick.
            if (gustLog % 20 == 0) {
                state("  gust t+" + gustLog);
            }
            if (++gustLog > 200) {
                next(1);
            }
            return;
        case 15:
            sandSample("open sand");
            shot("wx09_sandstorm_open");
            // The wall goes up on the server thread, and 100 ticks pass before the lee sample in
            // step 16.
            buildAround(true);   // a stone wall upwind
            next(100);
            return;
        case 16:
            sandSample("behind a wall 2 blocks upwind");
            shot("wx10_sandstorm_lee");
            // This removes the wall and turns surface sand into stone for the step 17 sample.
            buildAround(false);
            next(100);
            return;
        case 17:
            sandSample("stone ground all around");
            shot("wx11_sandstorm_over_stone");
            // Step 18 has no case, so the default case finishes the run.
            next(1);
            return;
        case 50:
            // Look straight up at the sky
            mc.field_71439_g.field_70125_A = -90.0f;
            next(20);
            return;
        case 51:
            report.add("blood moon midnight: eclipse sky ready");
            shot("wx20_blood_moon");   // wx20
            mc.field_71439_g.func_71165_d("/time set 210000");
            next(40);
            return;
        case 52:
            shot("wx21_ordinary_full_moon");   // wx21
            mc.field_71439_g.func_71165_d("/time set 1554000");
            mc.field_71439_g.func_71165_d("/weather rain");
            next(200);   // let the rain set in
            return;
        case 53:
            shot("wx22_blood_moon_in_rain");   // wx22
            mc.field_71439_g.func_71165_d("/weather clear");
            // Step 998 has no case and falls to the default, which finishes.
            step = 998;  // finish on the next tick
            return;
        case 60:
            report.add("rain surfaces, clear sky: " + RainSurfaceSounds.describeForTest());
            buildRainSurfaces(true);
            mc.field_71439_g.func_71165_d("/weather rain");
            next(300);   // let the rain sounds start
            return;
        case 61:
            report.add("rain, iron roof overhead, glass E, wood W, leaves N, water S: "
                    + RainSurfaceSounds.describeForTest());
            mc.field_71439_g.func_71165_d("/weather clear");
            // gustLog is reused here as the tick counter for step 62.
            gustLog = 0;
            next(0);     // log the rain fading out
            return;
        case 62:
            // Logs every fifth tick from t+0 to t+140, the func_72867_j value and its square,
            // alongside the sound description; step 998 follows after 141 ticks.
            if (gustLog % 5 == 0) {
                float rain = mc.field_71441_e.func_72867_j(1.0f);
                report.add(String.format("  clear t+%3d rain %.2f drops %.2f | ", gustLog, rain, rain * rain)
                        + RainSurfaceSounds.describeForTest());
            }
            if (++gustLog > 140) {
                step = 998;
            }
            return;
        default:
            // Reached from steps 18 and 998; it clears the test shift before finishing.
            WeatherFx.characterShiftForTest = 0L;
            finish();
        }
    }

    private void sandSample(String label) {
        report.add("sand " + label + ": particles " + mc.field_71452_i.func_78869_b()
                + ", wind exposure " + fmt(Sandstorm.INSTANCE.windExposure()) + " | "
                + WeatherFx.describeForTest());
    }

    /**
     * With wind (1, 0) and the player at x 10.5, z 20.5, the wall occupies x 8, z 17 to 23, from
     * the feet up four blocks. The offsets scale with the wind vector as it is read on the client
     * thread before scheduling.
     */
    private void buildAround(boolean wall) {
        // With wall true, builds a 7-wide, 4-high stone wall perpendicular to the
        // wind, 2.5 blocks upwind of the player; with false, removes that wall and
        // turns the surface sand around the player into stone.
        float wx = Sandstorm.INSTANCE.windX(), wz = Sandstorm.INSTANCE.windZ();
        ServerThreadUtil.addScheduledTask(new Runnable() {
            @Override
            public void run() {
                WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
                EntityPlayer player = (EntityPlayer) world.field_73010_i.get(0);
                int feet = MathHelper.func_76128_c(player.field_70121_D.field_72338_b);
                // Rotating the wind vector a quarter turn gives the direction along which the wall
                // runs.
                float px = -wz, pz = wx; // perpendicular to the wind
                for (int along = -3; along <= 3; along++) {
                    int x = MathHelper.func_76128_c(player.field_70165_t - wx * 2.5f + px * along);
                    int z = MathHelper.func_76128_c(player.field_70161_v - wz * 2.5f + pz * along);
                    for (int y = feet; y < feet + 4; y++) {
                        world.func_147449_b(x, y, z, wall ? Blocks.field_150348_b
                                                          : Blocks.field_150350_a);
                    }
                }
                if (wall) {
                    return;
                }
                // Replace the surface sand within 20 blocks with stone
                int cx = MathHelper.func_76128_c(player.field_70165_t);
                int cz = MathHelper.func_76128_c(player.field_70161_v);
                for (int x = cx - 20; x <= cx + 20; x++) {
                    for (int z = cz - 20; z <= cz + 20; z++) {
                        // func_72874_g minus one selects the column's top block; only
                        // field_150354_m blocks are replaced, in a 41 by 41 square.
                        int top = world.func_72874_g(x, z) - 1;
                        if (world.func_147439_a(x, top, z) == Blocks.field_150354_m) {
                            world.func_147449_b(x, top, z, Blocks.field_150348_b);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared tick counter for the gust log of step 14 and the rain fade log of step 62.
     */
    private int gustLog;
    /**
     * Cached on first use, so later calls return shifts that were measured from the world time of
     * that first call.
     */
    private long[] fogPicks, stormPicks;

    // Samples 400 time shifts, sorts them by fog density or storm intensity and
    // caches the weakest, the median and the strongest; the report records each
    // pick's value.
    private long[] pick(boolean fog) {
        // Returns the cached picks directly on repeat calls, with no new report line.
        long[] cached = fog ? fogPicks : stormPicks;
        if (cached != null) {
            return cached;
        }
        double now = mc.field_71441_e.func_82737_E();
        int samples = 400;
        // This local step is the spacing between sampled shifts and shadows the state machine
        // field; the 400 samples span 0 to 1,596,000 ticks.
        long step = 4000L;
        long[] shifts = new long[samples];
        float[] values = new float[samples];
        for (int i = 0; i < samples; i++) {
            shifts[i] = i * step;
            values[i] = fog ? WeatherCharacter.fogDensity(now + shifts[i])
                            : WeatherCharacter.stormIntensity(now + shifts[i]);
        }
        Integer[] order = new Integer[samples];
        for (int i = 0; i < samples; i++) {
            order[i] = i;
        }
        final float[] v = values;
        // Sorts sample indexes rather than values, so each shift stays paired with its value;
        // index 200 of the sorted order is the median pick.
        Arrays.sort(order, (a, b) -> Float.compare(v[a], v[b]));
        long[] picked = { shifts[order[0]], shifts[order[samples / 2]],
                          shifts[order[samples - 1]] };
        report.add((fog ? "fog density" : "storm intensity") + " picks: "
                + fmt(values[order[0]]) + ", " + fmt(values[order[samples / 2]])
                + ", " + fmt(values[order[samples - 1]]));
        if (fog) {
            fogPicks = picked;
        } else {
            stormPicks = picked;
        }
        return picked;
    }

    private void describeCharacters() {
        // Samples six points 60000 ticks apart starting at the current world time; ramp ticks are
        // divided by 20 and truncated, so 430 ticks prints as 21 s.
        double now = mc.field_71441_e.func_82737_E();
        for (int i = 0; i < 6; i++) {
            double t = now + i * 60000.0;
            report.add("  event " + i + ": fog density " + fmt(WeatherCharacter.fogDensity(t))
                    + " rolls in over " + (int) (WeatherCharacter.fogRampTicks(t) / 20f) + " s; "
                    + "storm intensity " + fmt(WeatherCharacter.stormIntensity(t))
                    + " arrives over " + (int) (WeatherCharacter.stormRampTicks(t) / 20f) + " s, wind x"
                    + fmt(WeatherCharacter.windFactor(t)) + ", gustiness " + fmt(WeatherCharacter.gustiness(t)));
        }
    }

    /**
     * String.format uses the default locale, so the decimal separator follows the system setting.
     */
    private static String fmt(float value) {
        return String.format("%.2f", value);
    }

    private static int[] locate(BiomeGenBase... biomes) {
        WorldServer world = MinecraftServer.func_71276_C().field_71305_c[0];
        // Searches from the origin with radius argument 2048 and a Random seeded with 7, so the
        // same world returns the same spot.
        ChunkPosition pos = world.func_72959_q().func_150795_a(0, 0, 2048,
                Arrays.asList(biomes), new Random(7L));
        // When nothing is found, the spot falls back to x 0, z 0 with a found flag of 0; y is
        // always one above func_72825_h for that column.
        int x = pos == null ? 0 : pos.field_151329_a;
        int z = pos == null ? 0 : pos.field_151328_c;
        int y = world.func_72825_h(x, z) + 1;
        return new int[] { x, y, z, pos == null ? 0 : 1 };
    }

    private void teleport(int[] at, float yaw) {
        // Adding 0.5 centres the player in the block; the command goes through func_71165_d, while
        // yaw and pitch are set directly on the client player.
        mc.field_71439_g.func_71165_d("/tp @p " + (at[0] + 0.5) + " " + at[1] + " " + (at[2] + 0.5));
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70125_A = 0.0f;   // level view
    }

    private void state(String label) {
        report.add(label + ": " + WeatherFx.describeForTest() + " y=" + (int) mc.field_71439_g.field_70163_u);
    }

    private void shot(String name) {
        // The PNG lands in the field_71412_D folder, sized by field_71443_c and field_71440_d.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png", mc.field_71443_c,
                mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    /**
     * With 0 ticks, the next step runs on the very next END tick.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }
    private void finish() {
        // Setting step to -1 first makes onClientTick ignore every later tick, even if something
        // below throws.
        step = -1;
        mc.field_71474_y.field_74319_N = false;
        try {
            // Any write failure is swallowed, so the report may be missing, but the marker is
            // still deleted and the game still closes.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(mc.field_71412_D, "btb_weather_report.txt")), "UTF-8"));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        if (!marker.delete()) {
            marker.deleteOnExit();   // never loop on a marker the OS refuses to let go of
        }
        mc.func_71400_g();
    }
}
