package com.talvatra.mc17101.world.beta;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.NoiseGeneratorOctaves;

/**
 * A floating island of stone laid into the chunks around a region's sky
 * island centre. Its shape comes from a noise window picked per region and
 * is faded out toward the rim.
 */
public final class BetaSkyIsland {

    /** Radius in blocks of the island around its centre. */
    public static final int RADIUS = 64;

    /** Y of the lowest node layer. */
    public static final int LIFT = 110;

    /** Coordinate scale of the noises. */
    private static final double SCALE = 684.412D;

    /** Density nodes per side of a chunk, eight blocks apart. */
    private static final int NODES = 3;

    /** Node layers, four blocks apart. */
    private static final int HEIGHT = 33;

    /** Score at which a window is accepted without further tries. */
    private static final int GOOD_WINDOW = 150;

    private final long seed;
    private final NoiseGeneratorOctaves minLimit;
    private final NoiseGeneratorOctaves maxLimit;
    private final NoiseGeneratorOctaves main;

    /**
     * All three noises draw from one Random in this order, so reordering or inserting a generator
     * changes every island's shape for the same seed.
     */
    BetaSkyIsland(long climateSeed) {
        this.seed = climateSeed;
        // Own salt on the climate seed.
        Random r = new Random(climateSeed ^ 0x5CA1AB1EL);
        this.minLimit = new NoiseGeneratorOctaves(r, 16);
        this.maxLimit = new NoiseGeneratorOctaves(r, 16);
        this.main = new NoiseGeneratorOctaves(r, 8);
    }

    /**
     * Lays the region's sky island into the chunk if the region has one and
     * the chunk comes within RADIUS of its centre.
     */
    public static void fill(World world, int chunkX, int chunkZ, Block[] blocks) {
        BetaRegions regions = BetaWorldGen.overworldRegions();
        if (regions == null || regions.world() != world) return;
        // The region is looked up at the chunk's middle block, so the whole chunk follows one
        // region even if a border crosses it.
        BetaRegions.Region region = regions.regionOf((chunkX << 4) + 8, (chunkZ << 4) + 8);
        if (region == null || region.skyIsland == null) return;
        int centerX = region.skyIsland[0];
        int centerZ = region.skyIsland[1];
        // Point of the chunk nearest to the island centre.
        int cornerX = Math.max(chunkX << 4, Math.min(centerX, (chunkX << 4) + 15));
        int cornerZ = Math.max(chunkZ << 4, Math.min(centerZ, (chunkZ << 4) + 15));
        // Long keeps the squares from overflowing for distant chunks.
        long reachX = cornerX - centerX;
        long reachZ = cornerZ - centerZ;
        // A chunk whose nearest block is 64 or more blocks away (4096 squared) gets nothing.
        if (reachX * reachX + reachZ * reachZ >= RADIUS * RADIUS) return;
        BetaSkyIsland island = regions.skyIsland();
        island.lay(chunkX, chunkZ, centerX, centerZ, island.windowFor(region), blocks);
    }

    /**
     * Whether the block column lies near the sky island of an already known
     * region.
     */
    static boolean covers(int x, int z) {
        BetaRegions regions = BetaWorldGen.overworldRegions();
        if (regions == null) return false;
        BetaRegions.Region region = regions.knownRegionOf(x, z);
        if (region == null || region.skyIsland == null) return false;
        int centerX = region.skyIsland[0];
        int centerZ = region.skyIsland[1];
        long dx = x - centerX;
        long dz = z - centerZ;
        // Radius plus a margin of eight blocks.
        return dx * dx + dz * dz < 5184L;
    }

    /** Score of the window chosen for the region at the position; -1 if it has no island. */
    public static int windowScoreForTest(World world, int originX, int originZ) {
        BetaRegions regions = BetaWorldGen.overworldRegions();
        BetaRegions.Region region = regions.regionOf(originX, originZ);
        if (region == null || region.skyIsland == null) return -1;
        BetaSkyIsland island = regions.skyIsland();
        int[] window = island.windowFor(region);
        // Adding the centre node back gives the absolute window that windowFor scored, so this
        // returns the score the chosen window got.
        return island.score(
            Math.floorDiv(region.skyIsland[0], 8) + window[0],
            Math.floorDiv(region.skyIsland[1], 8) + window[1]);
    }

    /**
     * Picks the noise window for the region once and caches it: up to 40
     * random offsets are scored and the best one is kept, stopping early at
     * GOOD_WINDOW.
     */
    private int[] windowFor(BetaRegions.Region region) {
        // The check outside the lock is repeated inside it, so only one thread picks the window
        // and every caller gets the same array.
        int[] cached = region.skyWindow;
        if (cached != null) return cached;
        synchronized (region) {
            if (region.skyWindow != null) return region.skyWindow;
            // The seed depends only on the region cell, so the chosen window does not depend on
            // which chunk asks first.
            long mixed = this.seed
                ^ ((long) region.cellX) * 341873128712L
                ^ ((long) region.cellZ) * 132897987541L
                ^ 0x5CA1L;
            Random random = new Random(mixed);
            int bestScore = -1;
            int bestWindowX = 0;
            int bestWindowZ = 0;
            // bestScore starts at -1 and a score is never negative, so the first try is always
            // kept.
            for (int attempt = 0; attempt < 40 && bestScore < GOOD_WINDOW; attempt++) {
                // Offsets lie in -20000..19999 nodes.
                int centerWindowX = random.nextInt(40000) - 20000;
                int centerWindowZ = random.nextInt(40000) - 20000;
                int score = score(centerWindowX, centerWindowZ);
                if (score > bestScore) {
                    bestScore = score;
                    bestWindowX = centerWindowX;
                    bestWindowZ = centerWindowZ;
                }
            }
            // Stored relative to the node of the island centre.
            int[] window = new int[] {
                bestWindowX - Math.floorDiv(region.skyIsland[0], 8),
                bestWindowZ - Math.floorDiv(region.skyIsland[1], 8)};
            region.skyWindow = window;
            return window;
        }
    }

    /** Counts the nodes with positive density over a 3x3 set of samples around the window. */
    private int score(int centerWindowX, int centerWindowZ) {
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Samples start 6 nodes apart and each covers 3 nodes. The middle one spans
                // window-1..window+1, the outer ones -7..-5 and 5..7.
                for (double value : density(centerWindowX + dx * 6 - 1, centerWindowZ + dz * 6 - 1)) {
                    if (value > 0.0D) count++;
                }
            }
        }
        return count;
    }

    /** Samples the chunk's nodes, fades them toward the rim and fills the chunk. */
    private void lay(int chunkX, int chunkZ, int centerX, int centerZ,
                     int[] window, Block[] blocks) {
        // A chunk is two 8-block nodes wide. At the centre's node, chunkX * 2 + window[0] equals
        // the scored window, so the island sits on the window that was judged.
        int originWindowX = chunkX * 2 + window[0];
        int originWindowZ = chunkZ * 2 + window[1];
        double[] main = density(originWindowX, originWindowZ);
        int cutX = chunkX * 2;
        int cutZ = chunkZ * 2;
        int n = 0;
        for (int nx = 0; nx < NODES; nx++) {
            for (int nz = 0; nz < NODES; nz++) {
                // One fade per column is taken off all 33 layers. The nx, nz, ny order matches the
                // density layout.
                double fade = rimFade((cutX + nx) * 8 - centerX, (cutZ + nz) * 8 - centerZ);
                for (int ny = 0; ny < HEIGHT; ny++) {
                    main[n++] -= fade;
                }
            }
        }
        fillCells(main, blocks);
    }

    /**
     * Density of a 3x3x33 node block, slid down at the top and the bottom so
     * the island closes on both sides.
     */
    private double[] density(int originWindowX, int originWindowZ) {
        // The main noise uses SCALE * 2 / 80, about 17.11 horizontally.
        double wide = SCALE * 2.0D;
        double[] main = this.main.func_76304_a(null, originWindowX, 0, originWindowZ,
            NODES, HEIGHT, NODES,
            wide / 80.0D, 4.277575000000001D, wide / 80.0D);
        double[] min = this.minLimit.func_76304_a(null, originWindowX, 0, originWindowZ,
            NODES, HEIGHT, NODES, wide, SCALE, wide);
        double[] max = this.maxLimit.func_76304_a(null, originWindowX, 0, originWindowZ,
            NODES, HEIGHT, NODES, wide, SCALE, wide);
        double[] result = new double[NODES * NODES * HEIGHT];
        int i = 0;
        for (int nx = 0; nx < NODES; nx++) {
            for (int nz = 0; nz < NODES; nz++) {
                for (int ny = 0; ny < HEIGHT; ny++) {
                    // Outside 0..1 the blend clamps to the lower or upper limit.
                    double noise = (main[i] / 10.0D + 1.0D) / 2.0D;
                    double lower = min[i] / 512.0D;
                    double upper = max[i] / 512.0D;
                    double d;
                    if (noise < 0.0D) d = lower;
                    else if (noise > 1.0D) d = upper;
                    else d = lower + (upper - lower) * noise;
                    d -= 8.0D;
                    // The top slide reaches t = 1 at ny = 32, so the highest layer is exactly -30.
                    // Layers 2 to 7 also get the bottom slide below.
                    if (ny > 1) {
                        double t = (ny - 1) / 31.0D;
                        d = d * (1.0D - t) - 30.0D * t;
                    }
                    if (ny < 8) {
                        double t = (8 - ny) / 7.0D;
                        d = d * (1.0D - t) - 30.0D * t;
                    }
                    result[i++] = d;
                }
            }
        }
        return result;
    }

    /**
     * Interpolates the node grid into blocks from LIFT upward, setting stone
     * where the density is positive and the block is still empty.
     */
    private static void fillCells(double[] density, Block[] blocks) {
        // 2 x 2 x 32 cells of 8 x 8 x 4 blocks fill the 16 x 16 chunk from LIFT upward.
        for (int cx = 0; cx < NODES - 1; cx++) {
            for (int cz = 0; cz < NODES - 1; cz++) {
                for (int cy = 0; cy < HEIGHT - 1; cy++) {
                    double d000 = density[(cx * NODES + cz) * HEIGHT + cy];
                    double d001 = density[(cx * NODES + cz + 1) * HEIGHT + cy];
                    double d100 = density[((cx + 1) * NODES + cz) * HEIGHT + cy];
                    double d101 = density[((cx + 1) * NODES + cz + 1) * HEIGHT + cy];
                    // Per-block vertical step: a quarter of the gap between two node layers.
                    double d010 = (density[(cx * NODES + cz) * HEIGHT + cy + 1] - d000) * 0.25D;
                    double d011 = (density[(cx * NODES + cz + 1) * HEIGHT + cy + 1] - d001) * 0.25D;
                    double d110 = (density[((cx + 1) * NODES + cz) * HEIGHT + cy + 1] - d100) * 0.25D;
                    double d111 = (density[((cx + 1) * NODES + cz + 1) * HEIGHT + cy + 1] - d101) * 0.25D;

                    for (int sy = 0; sy < 4; sy++) {
                        int worldY = LIFT + cy * 4 + sy;
                        if (worldY >= 256) break;
                        double d00 = d000;
                        double d01 = d001;
                        // Horizontal steps are an eighth because nodes are 8 blocks apart.
                        double d10 = (d100 - d000) * 0.125D;
                        double d11 = (d101 - d001) * 0.125D;
                        for (int sx = 0; sx < 8; sx++) {
                            double d0 = d00;
                            double d1 = (d01 - d00) * 0.125D;
                            for (int sz = 0; sz < 8; sz++) {
                                if (d0 > 0.0D) {
                                    int x = cx * 8 + sx;
                                    int z = cz * 8 + sz;
                                    // blocks must be 16 * 16 * 256 long, laid out as (x * 16 + z)
                                    // * 256 + y.
                                    int index = (x * 16 + z) * 256 + worldY;
                                    // Only empty slots are filled, so blocks already set by
                                    // terrain stay.
                                    if (blocks[index] == null) {
                                        blocks[index] = Blocks.field_150348_b;
                                    }
                                }
                                d0 += d1;
                            }
                            d00 += d10;
                            d01 += d11;
                        }
                        d000 += d010;
                        d001 += d011;
                        d100 += d110;
                        d101 += d111;
                    }
                }
            }
        }
    }

    /**
     * Density taken away toward the rim: none within 0.6 radii, then rising
     * quadratically to 40 at the radius.
     */
    private static double rimFade(double dx, double dz) {
        // Distance in radii. For example, 48 blocks is 0.75, t = 0.375, fade 5.625.
        double distance = Math.sqrt(dx * dx + dz * dz) / RADIUS;
        if (distance <= 0.6D) return 0.0D;
        // The clamp keeps the fade at 40 beyond the radius.
        double t = Math.min(1.0D, (distance - 0.6D) / 0.4D);
        return t * t * 40.0D;
    }
}
