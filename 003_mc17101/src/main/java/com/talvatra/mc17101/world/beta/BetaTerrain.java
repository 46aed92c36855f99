/*
 * Builds a beta-style terrain density for a 5x5 block of node columns from seven octave noises
 * seeded off the climate seed, and paints the surface of stone columns. The static blend entry
 * looks up the world's regions, weighs each column by its region, and asks the shared terrain for
 * beta density only when some weight is positive, then mixes it into the 33-layer overworld array.
 * Noise buffers live in a per-thread Scratch that later calls on the same thread reuse, so arrays
 * handed out by density and surfaceNoise are overwritten by the next call and must be read first.
 */
package com.talvatra.mc17101.world.beta;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.NoiseGeneratorOctaves;

/**
 * Beta-style terrain density and surface, blended into the overworld density
 * where a region asks for it.
 */
public final class BetaTerrain {

    // Density nodes per side, four blocks apart.
    private static final int NODES = 5;

    // Node layers of the beta density.
    private static final int BETA_HEIGHT = 17;

    // Node layers of the overworld density it is blended into.
    private static final int VANILLA_HEIGHT = 33;

    // Coordinate scale of the limit noises.
    private static final double WIDE_SCALE = 684.412D;

    static final double BLEND_WIDTH = 64.0D;

    // Downward shift of the terrain centre, in nodes.
    private static final double SEA_SHIFT_NODES = 0.125D;

    /**
     * Sets the beach band in buildSurface, which spans layers 59 to 64.
     */
    private static final int SEA_LEVEL = 63;

    // Radius in blocks of a monolith's influence.
    static final double MONOLITH_RADIUS = 40.0D;

    // How strongly a monolith reshapes the terrain at its centre.
    private static final double MONOLITH_PUSH = 2.0D;

    private final NoiseGeneratorOctaves minLimit;
    private final NoiseGeneratorOctaves maxLimit;
    private final NoiseGeneratorOctaves main;
    private final NoiseGeneratorOctaves beach;
    private final NoiseGeneratorOctaves soil;
    private final NoiseGeneratorOctaves scale;
    private final NoiseGeneratorOctaves depth;

    // Noise buffers per generating thread.
    private final ThreadLocal<Scratch> scratch = new ThreadLocal<Scratch>() {
        @Override
        protected Scratch initialValue() {
            return new Scratch();
        }
    };

    BetaTerrain(long climateSeed) {
        // Own salt on the climate seed.
        Random r = new Random(climateSeed ^ 0x7E881A1L);
        // All seven generators draw from the one Random in this order, so reordering or inserting
        // one changes every noise created after it.
        this.minLimit = new NoiseGeneratorOctaves(r, 16);
        this.maxLimit = new NoiseGeneratorOctaves(r, 16);
        this.main = new NoiseGeneratorOctaves(r, 8);
        this.beach = new NoiseGeneratorOctaves(r, 4);
        this.soil = new NoiseGeneratorOctaves(r, 4);
        this.scale = new NoiseGeneratorOctaves(r, 10);
        this.depth = new NoiseGeneratorOctaves(r, 16);
    }

    /**
     * Blends the beta density into the overworld density by each column's
     * region weight. Layers above the beta height get a falling value.
     */
    public static void blend(World world, double[] density, int originMegaX, int originMegaZ) {
        BetaRegions regions = BetaWorldGen.overworldRegions();
        // With no regions, or regions of another world, the overworld density is left as it was.
        if (regions == null || regions.world() != world) return;
        // Mega coordinates count nodes four blocks apart; the region is looked up once, at block
        // offset 8, for the whole node block.
        int blockX = originMegaX * 4;
        int blockZ = originMegaZ * 4;
        BetaRegions.Region region = regions.regionOf(blockX + 8, blockZ + 8);
        if (region == null) return;
        double[] weights = regions.terrain().scratch.get().weights;
        boolean anyBlend = false;
        for (int nx = 0; nx < NODES; nx++) {
            for (int nz = 0; nz < NODES; nz++) {
                double weight = region.blendWeight(blockX + nx * 4, blockZ + nz * 4);
                weights[nx * NODES + nz] = weight;
                if (weight > 0.0D) anyBlend = true;
            }
        }
        // Skips sampling the beta noise when no column blends.
        if (!anyBlend) return;
        BetaTerrain terrain = regions.terrain();
        double[] beta = terrain.density(originMegaX, originMegaZ, regions.climate(), region.monolith);
        for (int xz = 0; xz < NODES * NODES; xz++) {
            double weight = weights[xz];
            if (weight <= 0.0D) continue;
            // Both arrays keep columns in nx * 5 + nz order, with 33 layers per overworld column
            // and 17 per beta column.
            int surfaceIndex = xz * VANILLA_HEIGHT;
            for (int ny = 0; ny < VANILLA_HEIGHT; ny++) {
                // Layers above the beta height fall off steadily: layer 17 gets -11 and layer 32
                // gets -26, so blended columns stay empty high up.
                double betaDensity = ny < BETA_HEIGHT
                    ? beta[xz * BETA_HEIGHT + ny]
                    : -10.0D - (ny - BETA_HEIGHT + 1);
                // Linear mix: weight 1 replaces the overworld value and 0.25 keeps three quarters
                // of it.
                density[surfaceIndex + ny] =
                    density[surfaceIndex + ny] * (1.0D - weight) + betaDensity * weight;
            }
        }
    }

    /**
     * Replaces the top stone of a column with the biome's top and filler,
     * beach sand or gravel near sea level, and puts bedrock at the bottom.
     */
    void buildSurface(Random random, Block[] blocks, byte[] metas, int x, int z,
                      Block biomeTop, Block biomeFiller) {
        Scratch s = this.surfaceNoise(x >> 4, z >> 4);
        int cx = x & 15;
        int cz = z & 15;

        boolean beachPlace = s.sand[cz * 16 + cx] + random.nextDouble() * 0.2D > 0.0D;
        boolean gravelPlace = s.gravel[cz * 16 + cx] + random.nextDouble() * 0.2D > 3.0D;
        // Truncated run depth, so soil noise 6 gives 5.0 to 5.25, which is 5 layers; a run of 0 or
        // less leaves bare stone.
        int runLength = (int) (s.soil[cz * 16 + cx] / 3.0D + 3.0D + random.nextDouble() * 0.25D);

        // The column height comes from the array length, so 65536 blocks give 256 layers, and the
        // index uses cz * 16 + cx.
        int height = blocks.length / 256;
        int baseIndex = (cz * 16 + cx) * height;
        Block surface = biomeTop;
        Block under = biomeFiller;
        int remaining = -1;

        // Walks each column from the top down; remaining at -1 means the next stone starts a new
        // run.
        for (int ny = height - 1; ny >= 0; ny--) {
            int index = baseIndex + ny;
            // A fresh nextInt(5) is drawn for every layer, so layer 0 is always bedrock and layer
            // 4 is bedrock with chance 1 in 5.
            if (ny <= random.nextInt(5)) {
                blocks[index] = Blocks.field_150357_h;
                continue;
            }
            Block block = blocks[index];
            // Air or an empty slot ends the run, so stone below a cave starts a new one.
            if (block == null || block.func_149688_o() == Material.field_151579_a) {
                remaining = -1;
                continue;
            }
            // Blocks other than stone are left alone and neither start nor end a run.
            if (block != Blocks.field_150348_b) continue;

            // Outside the beach band and with a positive run length, surface and under keep the
            // values of the previous run in this column.
            if (remaining == -1) {
                if (runLength <= 0) {
                    surface = null;
                    under = Blocks.field_150348_b;
                } else if (ny >= SEA_LEVEL - 4 && ny <= SEA_LEVEL + 1) {
                    surface = biomeTop;
                    under = biomeFiller;
                    if (gravelPlace) {
                        surface = null;
                        under = Blocks.field_150351_n;
                    }
                    if (beachPlace) {
                        surface = Blocks.field_150354_m;
                        under = Blocks.field_150354_m;
                    }
                }
                if (ny < SEA_LEVEL && surface == null) surface = Blocks.field_150355_j;
                remaining = runLength;
                // The top stone at layer 62 or higher takes the surface block, and a null surface
                // there leaves the slot empty; lower tops take the under block.
                blocks[index] = ny >= SEA_LEVEL - 1 ? surface : under;
                metas[index] = 0;
            } else if (remaining > 0) {
                remaining--;
                blocks[index] = under;
                metas[index] = 0;
                // Sand is followed by a few layers of sandstone.
                if (remaining == 0 && under == Blocks.field_150354_m) {
                    // The extra run of 0 to 3 layers happens once, since under no longer matches
                    // the block tested above.
                    remaining = random.nextInt(4);
                    under = Blocks.field_150322_A;
                }
            }
        }
    }

    /** Surface noise of a chunk, kept per thread for the chunk asked last. */
    private Scratch surfaceNoise(int chunkX, int chunkZ) {
        Scratch s = this.scratch.get();
        // Packs chunkX into the high 32 bits and chunkZ into the low ones; noise is resampled only
        // when the chunk changes.
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        if (s.surfaceReady && s.surfaceChunk == key) return s;
        double d = 1.0D / 32.0D;
        s.sand = this.beach.func_76304_a(s.sand,
            chunkX * 16, chunkZ * 16, 0, 16, 16, 1, d, d, 1.0D);
        // Gravel reuses the beach generator but samples a plane fixed at y 109, so it differs from
        // the sand noise.
        s.gravel = this.beach.func_76304_a(s.gravel,
            chunkX * 16, 109, chunkZ * 16, 16, 1, 16, d, 1.0D, d);
        s.soil = this.soil.func_76304_a(s.soil,
            chunkX * 16, chunkZ * 16, 0, 16, 16, 1, d * 2.0D, d * 2.0D, d * 2.0D);
        s.surfaceChunk = key;
        s.surfaceReady = true;
        return s;
    }

    /** Noise buffers of one generating thread. */
    private static final class Scratch {
        private final double[] weights = new double[25];
        // Beta density, indexed column * 17 + y.
        private final double[] beta = new double[NODES * NODES * BETA_HEIGHT];
        /**
         * These start null and take the array that the noise call returns, which the next call
         * gets back for reuse.
         */
        private double[] scale, depth, main, min, max;
        private double[] sand, gravel, soil;
        private long surfaceChunk;
        private boolean surfaceReady;
    }

    /**
     * Beta density of a 5x5x17 node block, shaped by the climate.
     * `monolith` is a centre whose surroundings are reshaped by monolithPush,
     * or null.
     */
    double[] density(int originMegaX, int originMegaZ, BetaClimate climate, int[] monolith) {
        Scratch s = this.scratch.get();
        s.scale = this.scale.func_76305_a(s.scale, originMegaX, originMegaZ, NODES, NODES,
            1.121D, 1.121D, 0.5D);
        s.depth = this.depth.func_76305_a(s.depth, originMegaX, originMegaZ, NODES, NODES,
            200.0D, 200.0D, 0.5D);
        s.main = this.main.func_76304_a(s.main, originMegaX, 0, originMegaZ,
            NODES, BETA_HEIGHT, NODES,
            8.555150000000001D, 4.277575000000001D, 8.555150000000001D);
        s.min = this.minLimit.func_76304_a(s.min, originMegaX, 0, originMegaZ,
            NODES, BETA_HEIGHT, NODES,
            WIDE_SCALE, WIDE_SCALE, WIDE_SCALE);
        s.max = this.maxLimit.func_76304_a(s.max, originMegaX, 0, originMegaZ,
            NODES, BETA_HEIGHT, NODES,
            WIDE_SCALE, WIDE_SCALE, WIDE_SCALE);

        // Writes into the thread's shared buffer, which blend reads before calling again.
        double[] density = s.beta;
        int node = 0;
        int column = 0;
        for (int nx = 0; nx < NODES; nx++) {
            for (int nz = 0; nz < NODES; nz++) {
                int blockX = (originMegaX + nx) * 4;
                int blockZ = (originMegaZ + nz) * 4;
                double temperature = climate.temperatureAt(blockX, blockZ);
                // Humidity is scaled by temperature, so a cold column counts as dry.
                double humidity = climate.humidityAt(blockX, blockZ) * temperature;
                double admit;
                double offset;

                double humidityFalloff = 1.0D - humidity;
                humidityFalloff *= humidityFalloff;
                humidityFalloff *= humidityFalloff;
                // (1 - h)^4 shrinks admit only at high humidity: h 0.5 gives 0.0625, so scale
                // noise 0 yields 0.5 * 0.9375, about 0.47.
                admit = (s.scale[column] + 256.0D) / 512.0D * (1.0D - humidityFalloff);
                if (admit > 1.0D) admit = 1.0D;
                offset = s.depth[column] / 8000.0D;
                if (offset < 0.0D) offset = -offset * 0.3D;
                // Negative depth noise is folded to 0.3 of its size, then mapped to -2 to 1: depth
                // 4000 gives 0.5 and then -0.5.
                offset = offset * 3.0D - 2.0D;

                // A negative offset is softened and zeroes admit, for example -0.5 becomes about
                // -0.089 and admit ends at 0.5 after the shift below.
                if (offset < 0.0D) {
                    offset /= 2.0D;
                    if (offset < -1.0D) offset = -1.0D;
                    offset /= 1.4D;
                    offset /= 2.0D;
                    admit = 0.0D;
                } else {
                    if (offset > 1.0D) offset = 1.0D;
                    // A positive offset ends between 0 and 0.125.
                    offset /= 8.0D;
                }

                double monolithPush = monolith == null ? 0.0D
                    : monolithPush(blockX - monolith[0], blockZ - monolith[1]);
                // Near a monolith admit is not clamped and can turn negative, reaching -1.5 at its
                // centre; exp then changes sign, so density rises with height instead of falling.
                if (monolithPush > 0.0D) admit -= MONOLITH_PUSH * monolithPush;
                else if (admit < 0.0D) admit = 0.0D;
                admit += 0.5D;
                // Keeps the division below away from zero.
                if (Math.abs(admit) < 0.001D) admit = admit < 0.0D ? -0.001D : 0.001D;

                offset = offset * BETA_HEIGHT / 16.0D;
                // With offset 0 the terrain centre lies at node 8.5 - 0.125 = 8.375.
                double fh = BETA_HEIGHT / 2.0D
                    + offset * 4.0D - SEA_SHIFT_NODES;

                // The column index advances once per column, while node advances once per layer.
                column++;

                for (int ny = 0; ny < BETA_HEIGHT; ny++) {
                    // Distance from the centre, divided by admit and made four times steeper below
                    // it: admit 0.5, ny 10 and fh 8.375 give 39.
                    double exp = (ny - fh) * 12.0D / admit;
                    if (exp < 0.0D) exp *= 4.0D;

                    double a = s.min[node] / 512.0D;
                    double b = s.max[node] / 512.0D;
                    // Maps main noise -10..10 onto 0..1 to pick between the two limit noises.
                    double frac = s.main[node] / 10.0D / 2.0D + 0.5D;

                    double d;
                    if (frac < 0.0D) d = a;
                    else if (frac > 1.0D) d = b;
                    else d = a + (b - a) * frac;

                    d -= exp;

                    // Slides the top layers down toward -10.
                    if (ny > BETA_HEIGHT - 4) {
                        // t runs from 1/3 at layer 14 to 1 at layer 16, so the top layer is
                        // exactly -10.
                        double t = (ny - (BETA_HEIGHT - 4)) / 3.0D;
                        d = d * (1.0D - t) - 10.0D * t;
                    }

                    density[node] = d;
                    node++;
                }
            }
        }
        return density;
    }

    /**
     * Smoothstep weight of a monolith: 1 at its centre, falling to 0 at
     * MONOLITH_RADIUS and beyond.
     */
    static double monolithPush(double dx, double dz) {
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance >= MONOLITH_RADIUS) return 0.0D;
        // At distance 20, t is 0.5 and the weight is 0.5; at 10 it is about 0.84.
        double t = 1.0D - distance / MONOLITH_RADIUS;
        return t * t * (3.0D - 2.0D * t);
    }
}
