/*
 * Drives a one-shot client-side test run, armed by a marker file, that creates a seeded world and
 * checks the swamp-pool setting's terrain on the server thread against an independent rule. It
 * then takes two screenshots and writes a PASS/FAIL report. registerIfRequested puts an instance
 * on the event bus, and onClientTick steps a small state machine in advance, where next picks the
 * following step and a tick delay and finish ends the run from any step. The server work is queued
 * with ServerThreadUtil and comes back through volatile fields: the client polls serverResult,
 * which serverChecks writes last, and only then reads the spot and near coordinates.
 * ModConfig.swampPoolsEnabled is shared global state: step 0 saves and sets it, runServerChecks
 * flips it for each chunk and restores it, and finish puts the saved value back.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.config.ModConfig;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.WorldChunkManager;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderGenerate;
import net.minecraft.world.gen.NoiseGeneratorPerlin;

/**
 * Dev-only swamp-pools oracle. Only ever runs when the marker file
 * {@code btb_swamppools_devtest.txt} exists in the game directory; the marker
 * decides the mode ({@code off} creates the world with the setting off,
 * anything else with it on).
 *
 * <p>The oracle re-implements 1.8's rule independently, with its own noise
 * generator, and compares it to what the setting lays:</p>
 * <ul>
 *   <li>every swamp column with positive noise whose raw top is at y=62 and
 *       not water: water there when the setting is on, barely any when it is
 *       off;</li>
 *   <li>lily pad over the pool at noise below 0.12, and nowhere else;</li>
 *   <li>land block-for-block the same as with the setting off everywhere but
 *       those columns, and nothing changed above y 63 in them.</li>
 * </ul>
 * Then the chunks are populated in the real world, the pool columns that are
 * still water are counted, and two screenshots are taken.
 */
@SideOnly(Side.CLIENT)
public final class SwampPoolsDevTest {

    /**
     * The marker's presence arms the run and its trimmed text picks the mode; finish deletes it so
     * the next launch does not repeat the run.
     */
    private static final String MARKER = "btb_swamppools_devtest.txt";
    /**
     * Written by finish into the game directory as UTF-8, one line per report entry, with the
     * pass/fail totals first.
     */
    private static final String REPORT = "btb_swamppools_report.txt";
    /**
     * Fixed world seed, so the on and off runs generate the same terrain and find the same swamp
     * spot.
     */
    private static final long SEED = 3131L;
    /**
     * 20 * 60 * 8 = 9600 client ticks, counted from the first END-phase tick; past that the run
     * ends with a WATCHDOG line, whatever step it is at.
     */
    private static final int WATCHDOG_TICKS = 20 * 60 * 8;
    /**
     * Chunk radius of the checked window around the spot's chunk: 2 * 4 + 1 = 9 chunks a side, 81
     * chunks, and 144 columns a side in poolAt.
     */
    private static final int HALF = 4;

    private final Minecraft mc = Minecraft.func_71410_x();
    private final File marker;
    private final boolean pools;
    /**
     * Client-side lines in order; finish inserts the RESULT line at index 0 before writing.
     */
    private final List<String> report = new ArrayList<>();
    /**
     * Index into advance's switch; finish sets it to -1, which makes onClientTick ignore every
     * later tick.
     */
    private int step;
    /**
     * Ticks still to skip before advance runs again, set by next.
     */
    private int wait;
    private int menuTicks;
    private int totalTicks;
    private int loadTicks;
    private int passed;
    private int failed;
    /**
     * Set only after step 0 has saved the config, so finish restores savedPools only when it was
     * actually changed.
     */
    private boolean configChanged;
    private boolean savedPools;
    /**
     * Boxed so finish can tell whether step 1 ever saved the option; null means nothing is
     * restored.
     */
    private Boolean savedClouds;
    /**
     * While set, onClientTick writes lookYaw and lookPitch back every tick, so the view cannot
     * drift between teleport and screenshot.
     */
    private boolean holdLook;
    private float lookYaw;
    private float lookPitch;

    /**
     * Null until serverChecks ends; step 3 polls it each tick and splits it into report lines.
     */
    private volatile String serverResult;
    /** Where the server found the swamp; read by the client thread after the
     *  results have been posted — the volatile write/read orders them. */
    private volatile int spotX;
    private volatile int spotZ;
    /**
     * Set true only as the last statement of runServerChecks, so any early return or exception
     * leaves it false and step 3 skips the screenshots.
     */
    private volatile boolean spotFound;
    /** The middle of the chunk with the most pools, shot from close range. */
    private volatile int nearX;
    private volatile int nearZ;

    private SwampPoolsDevTest(File marker, boolean pools) {
        this.marker = marker;
        this.pools = pools;
    }

    /** Arms the run only if the marker file exists, reading the requested
     *  mode from it. */
    public static void registerIfRequested() {
        File marker = new File(Minecraft.func_71410_x().field_71412_D, MARKER);
        if (!marker.isFile()) {
            return;
        }
        // If the read fails, text stays empty, which is not "off", so the run goes ahead with the
        // setting on.
        String text = "";
        try {
            text = new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                    StandardCharsets.US_ASCII).trim();
        } catch (Exception ignored) {
        }
        // "off" runs with the setting off; anything else with it on.
        FMLCommonHandler.instance().bus().register(
                new SwampPoolsDevTest(marker, !"off".equalsIgnoreCase(text)));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Each tick is handled once, in its END phase; a step below zero means the run has already
        // finished.
        if (event.phase != TickEvent.Phase.END || step < 0) {
            return;
        }
        // Counted before the wait check, so ticks spent waiting also use up the watchdog budget.
        if (++totalTicks > WATCHDOG_TICKS) {
            report.add("WATCHDOG: stuck at step " + step);
            finish();
            return;
        }
        // Keeps the camera fixed on the view for the screenshots.
        if (holdLook && mc.field_71439_g != null) {
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = lookYaw;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = lookPitch;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // Any throwable from a step is logged with its stack trace and ends the run, so finish
        // still restores the settings and writes the report.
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
        // The names differ per mode, so the on and off runs keep separate saves and screenshots,
        // e.g. sw_before_wide.png and sw_after_wide.png.
        String world = pools ? "btbswampon" : "btbswampoff";
        String shot = pools ? "sw_after" : "sw_before";
        switch (step) {
            case 0: // wait for the menu, flip the setting, create the world
                if (!(mc.field_71462_r instanceof GuiMainMenu)) {
                    return;
                }
                // Proceeds on the 40th tick with the menu showing; ticks spent on other screens
                // are not counted.
                if (++menuTicks < 40) {
                    return;
                }
                savedPools = ModConfig.swampPoolsEnabled;
                configChanged = true;
                ModConfig.swampPoolsEnabled = pools;
                report.add("mode: swamp pools " + (pools ? "on" : "off")
                        + ", world " + world + ", seed " + SEED);
                // The world is created with SEED so both runs match; next(0) moves on at the next
                // tick, and step 1 then waits until a world and player exist and no screen is
                // open.
                mc.func_71371_a(world, world, new WorldSettings(SEED,
                        WorldSettings.GameType.CREATIVE, true, false,
                        WorldType.field_77137_b).func_77166_b());
                next(0);
                return;
            case 1: // creative, stable: shots need unmoving geometry
                if (mc.field_71441_e == null || mc.field_71439_g == null || mc.field_71462_r != null) {
                    return;
                }
                String[] stable = {"/gamerule doDaylightCycle false",
                        "/gamerule doMobSpawning false",
                        "/time set 6000", "/weather clear 999999"};
                for (String command : stable) {
                    mc.field_71439_g.func_71165_d(command);
                }
                mc.field_71474_y.field_74319_N = true;
                // The option's value is saved in savedClouds before being set false; finish puts
                // it back.
                savedClouds = mc.field_71474_y.field_74345_l;
                mc.field_71474_y.field_74345_l = false;
                next(40);
                return;
            case 2: // server checks, on the server thread
                // The checks use the server's world and generator, so they are queued for the
                // server thread while this thread polls serverResult in step 3.
                ServerThreadUtil.addScheduledTask(this::serverChecks);
                next(5);
                return;
            case 3: // take the results
                if (serverResult == null) {
                    return;
                }
                // Lines are counted by prefix: only those written by line() start with PASS or
                // FAIL, while summary lines and stack frames go into the report uncounted.
                for (String line : serverResult.split("\n")) {
                    if (line.startsWith("PASS ")) {
                        passed++;
                    } else if (line.startsWith("FAIL ")) {
                        failed++;
                    }
                    report.add(line);
                }
                // Without a spot there is nothing to fly to, so the run ends with only the server
                // lines.
                if (!spotFound) {
                    finish();
                    return;
                }
                // Fly above the swamp west of the spot and look across it.
                mc.field_71439_g.field_71075_bZ.field_75100_b = true;
                mc.field_71439_g.func_71016_p();
                // Example: a spot at 1000,2000 puts the player at 970.5, 92.0, 2000.5, 29.5 blocks
                // off along x, with yaw -90 and pitch 38 held by onClientTick.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f 92.0 %.1f", spotX - 29.5, spotZ + 0.5));
                lookYaw = -90.0f;
                lookPitch = 38.0f;
                holdLook = true;
                loadTicks = 0;
                next(20);
                return;
            case 4: // wait for the spot's client chunks
                // Waits until every sampled chunk is there or 600 ticks have passed, then proceeds
                // regardless; next(200) leaves time for rendering before the shot.
                if (!clientChunksAround(spotX, spotZ) && ++loadTicks < 600) {
                    return;
                }
                next(200);
                return;
            case 5: // the spot from across
                shot(shot + "_wide");
                // Second view: lower at y 76, 13.5 blocks off along x from the centre of the chunk
                // with the most pools, pitched 45.
                mc.field_71439_g.func_71165_d(String.format(Locale.ROOT,
                        "/tp %.1f 76.0 %.1f", nearX - 13.5, nearZ + 0.5));
                lookPitch = 45.0f;
                loadTicks = 0;
                next(20);
                return;
            case 6: // wait for those chunks too
                if (!clientChunksAround(nearX, nearZ) && ++loadTicks < 600) {
                    return;
                }
                next(120);
                return;
            case 7: // shot, done
                shot(shot + "_near");
                finish();
                return;
            default:
                finish();
                return;
        }
    }

    /** True when the client world has every chunk within 48 blocks of (x, z)
     *  loaded and not empty. */
    private boolean clientChunksAround(int x, int z) {
        // Samples 7 x 7 points 16 blocks apart from -48 to 48, one per chunk, and fails on the
        // first chunk that is missing, not set up or empty.
        for (int dx = -48; dx <= 48; dx += 16) {
            for (int dz = -48; dz <= 48; dz += 16) {
                Chunk chunk = mc.field_71441_e.func_72938_d(x + dx, z + dz);
                if (chunk == null || !chunk.field_76636_d || chunk.func_76621_g()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Server thread; produces the whole serverResult. */
    private void serverChecks() {
        StringBuilder out = new StringBuilder();
        try {
            runServerChecks(out);
        } catch (Throwable t) {
            // A throwable becomes a FAIL line so step 3 counts it; spotFound stays false, so no
            // screenshots follow.
            out.append("FAIL the server checks ran through (").append(t).append(")\n");
            for (StackTraceElement e : t.getStackTrace()) {
                out.append("    at ").append(e).append('\n');
            }
        }
        // Last statement: the release that publishes everything above as well
        // as the spot fields the tick thread polls.
        serverResult = out.toString();
    }

    private void runServerChecks(StringBuilder out) {
        WorldServer world = MinecraftServer.func_71276_C().func_71218_a(0);
        WorldChunkManager manager = world.func_72959_q();
        ChunkCoordinates spawn = world.func_72861_E();

        // findSwamp searches outward from the world spawn; if nothing is found, the run reports a
        // single FAIL and returns.
        int[] spot = findSwamp(manager, spawn.field_71574_a, spawn.field_71573_c);
        line(out, "a swamp lies within 4000 blocks of spawn", spot != null,
                spot == null ? "none" : spot[0] + "," + spot[1]
                        + ", spawn " + spawn.field_71574_a + "," + spawn.field_71573_c);
        if (spot == null) {
            return;
        }
        spotX = spot[0];
        spotZ = spot[1];
        // Shifting right by 4 gives the chunk coordinate, flooring for negatives: -1 >> 4 is -1
        // and 17 >> 4 is 1.
        int middleX = spotX >> 4;
        int middleZ = spotZ >> 4;

        ChunkProviderGenerate generator = (ChunkProviderGenerate) world.field_73059_b.field_73246_d;
        // The oracle's own plant noise.
        NoiseGeneratorPerlin plants = new NoiseGeneratorPerlin(new Random(2345L), 1);

        int swampColumns = 0, expectedPools = 0, expectedLilies = 0;
        int laidPools = 0, laidLilies = 0, wrongPools = 0, wrongLilies = 0;
        int strayChanges = 0, changesAbove = 0, vanillaPools = 0;
        int bestPools = -1;
        // Indexed by column offset from the window's lowest chunk: chunk middleX - 4 with lx 0
        // maps to index 0; read back after population to find the pool columns.
        boolean[][] poolAt = new boolean[(HALF * 2 + 1) * 16][(HALF * 2 + 1) * 16];
        boolean saved = ModConfig.swampPoolsEnabled;
        long nanos = 0;
        // The try/finally puts the setting back even if a chunk throws midway.
        try {
            for (int cx = middleX - HALF; cx <= middleX + HALF; cx++) {
                for (int cz = middleZ - HALF; cz <= middleZ + HALF; cz++) {
                    // raw is the land before the biome blocks are laid; pool and topOf are judged
                    // on it, not on either built result.
                    Block[] raw = new Block[65536];
                    generator.func_147424_a(cx, cz, raw);
                    // Each chunk is built twice from identically reseeded generator state, once
                    // off and once on, so any difference between the two comes from the setting
                    // alone.
                    ModConfig.swampPoolsEnabled = false;
                    Block[] off = landOf(generator, world, cx, cz);
                    ModConfig.swampPoolsEnabled = true;
                    // Only the on build is timed; nanos sums over the 81 chunks and the summary
                    // divides it by the chunk count.
                    long start = System.nanoTime();
                    Block[] on = landOf(generator, world, cx, cz);
                    nanos += System.nanoTime() - start;
                    BiomeGenBase[] biomes = manager.func_76933_b(null, cx * 16, cz * 16, 16, 16);
                    int poolsHere = 0;
                    for (int lx = 0; lx < 16; lx++) {
                        for (int lz = 0; lz < 16; lz++) {
                            // Each column owns 256 consecutive entries: lx 1, lz 2 gives base (16
                            // + 2) * 256 = 4608, and y 62 sits at 4670.
                            int base = (lx * 16 + lz) * 256;
                            boolean swamp = isSwamp(biomes[lx + lz * 16]);
                            boolean pool = false;
                            boolean lily = false;
                            if (swamp) {
                                swampColumns++;
                                // Noise is sampled at a quarter of the block coordinate, with lz
                                // added to cx * 16 and lx added to cz * 16.
                                double noise = plants.func_151601_a((cx * 16 + lz) * 0.25, (cz * 16 + lx) * 0.25);
                                int top = topOf(raw, base);
                                // A pool column needs positive noise and a raw top at exactly y 62
                                // that is not already water; a lily pad is due only for noise
                                // strictly between 0 and 0.12.
                                pool = noise > 0.0 && top == 62
                                        && raw[base + top] != Blocks.field_150355_j;
                                lily = pool && noise < 0.12;
                            }
                            if (pool) {
                                expectedPools++;
                                poolsHere++;
                                poolAt[(cx - middleX + HALF) * 16 + lx]
                                        [(cz - middleZ + HALF) * 16 + lz] = true;
                                if (on[base + 62] == Blocks.field_150355_j) {
                                    laidPools++;
                                } else {
                                    wrongPools++;
                                }
                                // vanillaPools counts the pool columns that are water even in the
                                // off build.
                                if (off[base + 62] == Blocks.field_150355_j) {
                                    vanillaPools++;
                                }
                            }
                            if (lily) {
                                expectedLilies++;
                            }
                            // The lily pad is looked for one block above the pool level; a pad
                            // where none is due, or a due pad that is missing, counts as wrong,
                            // and neither case counts nothing.
                            boolean lilyLaid = on[base + 62 + 1] == Blocks.field_150392_bi;
                            if (lilyLaid && lily) {
                                laidLilies++;
                            } else if (lilyLaid != lily) {
                                wrongLilies++;
                            }
                            // Land, block by block, against the off world.
                            for (int y = 0; y < 256; y++) {
                                if (off[base + y] != on[base + y]) {
                                    if (!pool) {
                                        strayChanges++;
                                    } else if (y > 63) {
                                        changesAbove++;
                                    }
                                }
                            }
                        }
                    }
                    // Strictly greater, so on a tie the first chunk in loop order keeps the near
                    // spot, which is the chunk's middle block.
                    if (poolsHere > bestPools) {
                        bestPools = poolsHere;
                        nearX = cx * 16 + 8;
                        nearZ = cz * 16 + 8;
                    }
                }
            }
        } finally {
            ModConfig.swampPoolsEnabled = saved;
        }
        int chunks = (HALF * 2 + 1) * (HALF * 2 + 1);
        // A summary line with no PASS/FAIL prefix, so step 3 reports it but does not count it.
        out.append(String.format(Locale.ROOT,
                "%d chunks around %d,%d: %d swamp columns, %d pools and %d lily pads due by 1.8's rule;"
                        + " building a chunk's land with pools took %.2f ms\n",
                chunks, spotX, spotZ, swampColumns, expectedPools, expectedLilies,
                nanos / 1e6 / chunks));
        line(out, "the swamp gets pools and lily pads", expectedPools > 0 && expectedLilies > 0,
                expectedPools + " pools, " + expectedLilies + " lily pads");
        line(out, "with the setting on, every pool and lily pad is laid exactly where 1.8's rule puts it",
                wrongPools == 0 && wrongLilies == 0
                        && laidPools == expectedPools && laidLilies == expectedLilies,
                laidPools + "/" + expectedPools + " pools, " + laidLilies + "/" + expectedLilies
                        + " lily pads, " + wrongPools + " pools missing, "
                        + wrongLilies + " lily pads wrong");
        line(out, "nothing changes outside the pool columns, and nothing above y 63",
                strayChanges == 0 && changesAbove == 0,
                strayChanges + " blocks changed elsewhere, " + changesAbove + " above");
        // Allows at most 1 pool in 50: 500 expected pool columns pass with up to 10 of them water.
        line(out, "with the setting off, vanilla's own swamp code lays (almost) none: the 1.7 bug",
                vanillaPools * 50 <= expectedPools,
                vanillaPools + " of " + expectedPools + " pool columns are water");

        // Populate the window's chunks (with a one-chunk border) in the real
        // world, then count the pool columns still water and the plants.
        for (int cx = middleX - HALF - 1; cx <= middleX + HALF + 1; cx++) {
            for (int cz = middleZ - HALF - 1; cz <= middleZ + HALF + 1; cz++) {
                world.field_73059_b.func_73158_c(cx, cz);
            }
        }
        // Counted only over the 81 window chunks; the border ring populated above is not
        // inspected.
        int water = 0, lilies = 0, reeds = 0, deadBushes = 0, populated = 0;
        for (int cx = middleX - HALF; cx <= middleX + HALF; cx++) {
            for (int cz = middleZ - HALF; cz <= middleZ + HALF; cz++) {
                Chunk chunk = world.func_72964_e(cx, cz);
                // populated counts the chunks whose flag is set, and both world checks below
                // require all 81.
                if (chunk.field_76646_k) {
                    populated++;
                }
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        // Only the columns the oracle marked in poolAt count toward water.
                        if (poolAt[(cx - middleX + HALF) * 16 + lx]
                                [(cz - middleZ + HALF) * 16 + lz]
                                && chunk.func_150810_a(lx, 62, lz) == Blocks.field_150355_j) {
                            water++;
                        }
                        // Plants counted in the band y 50 to 99.
                        for (int y = 50; y < 100; y++) {
                            Block block = chunk.func_150810_a(lx, y, lz);
                            if (block == Blocks.field_150392_bi) {
                                lilies++;
                            } else if (block == Blocks.field_150436_aH) {
                                reeds++;
                            } else if (block == Blocks.field_150330_I) {
                                deadBushes++;
                            }
                        }
                    }
                }
            }
        }
        out.append(String.format(Locale.ROOT,
                "in the world (%s, %d/%d chunks populated): %d of %d pool columns are water at y 62;"
                        + " %d lily pads, %d reeds, %d dead bushes\n",
                pools ? "on" : "off", populated, chunks, water, expectedPools,
                lilies, reeds, deadBushes));
        if (pools) {
            // Needs every chunk populated and at least 90% of the pools still water: 500 expected
            // pools need 450.
            line(out, "the pools survive decoration in the world",
                    populated == chunks && water * 10 >= expectedPools * 9,
                    water + " of " + expectedPools + " still water");
        } else {
            // Off mode applies the same 1-in-50 bound as the oracle check, but to the world after
            // population.
            line(out, "with the setting off, the world's swamp has (almost) no pools",
                    populated == chunks && water * 50 <= expectedPools,
                    water + " of " + expectedPools + " pool columns are water");
        }
        spotFound = true;
    }

    /** The chunk's land after the biome blocks are laid, with the generator's
     *  random seeded as for a real chunk. */
    private static Block[] landOf(ChunkProviderGenerate generator, WorldServer world, int chunkX, int chunkZ) {
        Block[] blocks = new Block[65536];
        byte[] metas = new byte[65536];
        // Reads the generator's private random under either of its two field names and reseeds it,
        // so the off and on builds of a chunk start from the same random state.
        Random random = (Random) ReflectionHelper.getPrivateValue(ChunkProviderGenerate.class,
                generator, "rand", "field_73220_k");
        random.setSeed((long) chunkX * 341873128712L + (long) chunkZ * 132897987541L);
        generator.func_147424_a(chunkX, chunkZ, blocks);
        BiomeGenBase[] biomes = world.func_72959_q().func_76933_b(null, chunkX * 16, chunkZ * 16, 16, 16);
        // The biome pass works on the blocks from the line above; metas is a scratch array whose
        // values are discarded.
        generator.func_147422_a(chunkX, chunkZ, blocks, metas, biomes);
        return blocks;
    }

    private static int topOf(Block[] blocks, int base) {
        // Scans down from 255 and stops at y 1; a column with nothing above y 0 gives 0.
        for (int y = 255; y > 0; y--) {
            if (blocks[base + y] != null) {
                return y;
            }
        }
        return 0;
    }

    private static boolean isSwamp(BiomeGenBase biome) {
        int swamp = BiomeGenBase.field_76780_h.field_76756_M;
        // Accepts the swamp's own id and that id plus 128; a null biome is never a swamp.
        return biome != null && (biome.field_76756_M == swamp
                || biome.field_76756_M == swamp + 128);
    }

    /** Square rings at 32-block steps out to 4000 blocks; the first swamp
     *  point whose 9x9 neighbourhood at 10-block spacing is all swamp. */
    private static int[] findSwamp(WorldChunkManager manager, int fromX, int fromZ) {
        // Ring r holds the points whose larger offset equals r: r 0 is the spawn point alone, r 32
        // has 8 points and r 64 has 16; the continue skips the inner points the loops also visit.
        for (int r = 0; r <= 4000; r += 32) {
            for (int dx = -r; dx <= r; dx += 32) {
                for (int dz = -r; dz <= r; dz += 32) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = fromX + dx;
                    int z = fromZ + dz;
                    if (isSwamp(manager.func_76935_a(x, z)) && swampAround(manager, x, z)) {
                        return new int[]{x, z};
                    }
                }
            }
        }
        return null;
    }

    private static boolean swampAround(WorldChunkManager manager, int x, int z) {
        // 9 x 9 = 81 samples over an 80-block square centred on the point; a single non-swamp
        // sample rejects it.
        for (int dx = -40; dx <= 40; dx += 10) {
            for (int dz = -40; dz <= 40; dz += 10) {
                if (!isSwamp(manager.func_76935_a(x + dx, z + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void shot(String name) {
        ScreenShotHelper.func_148259_a(mc.field_71412_D, name + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        report.add("screenshot " + name);
    }

    private static void line(StringBuilder out, String what, boolean ok, String detail) {
        // An empty detail adds no parentheses.
        out.append(ok ? "PASS " : "FAIL ").append(what)
                .append(detail.isEmpty() ? "" : " (" + detail + ")").append('\n');
    }

    /**
     * The step changes at once, but advance runs again only after wait ticks have been skipped:
     * next(40) skips 40 ticks and runs the new step on the 41st.
     */
    private void next(int ticks) {
        step++;
        wait = ticks;
    }

    private void finish() {
        step = -1;
        holdLook = false;
        // Clears the flag step 1 set, whether or not step 1 was reached.
        mc.field_71474_y.field_74319_N = false;
        if (savedClouds != null) {
            mc.field_71474_y.field_74345_l = savedClouds;
        }
        // The in-memory config must not keep the last mode for the rest of the
        // session.
        if (configChanged) {
            ModConfig.swampPoolsEnabled = savedPools;
        }
        // The totals come first so a reader sees the outcome before the details.
        report.add(0, "RESULT: " + passed + " passed, " + failed + " failed");
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(mc.field_71412_D, REPORT)), StandardCharsets.UTF_8));
            for (String line : report) {
                out.println(line);
            }
            out.close();
        } catch (Exception ignored) {
        }
        // If the marker cannot be deleted now, it is scheduled for removal when the JVM exits, so
        // the run is not repeated on the next launch.
        if (!marker.delete()) {
            marker.deleteOnExit();
        }
        mc.func_71400_g();
    }
}
