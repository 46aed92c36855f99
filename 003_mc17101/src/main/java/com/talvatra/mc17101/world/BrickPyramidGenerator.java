/*
 * Places stepped square brick pyramids, at most three per world, in the overworld only. Candidate
 * centres come from the 500-chunk regions around the origin: each region is resolved with a Random
 * seeded from the world seed and the region coordinates, and regions are ranked by an unsigned
 * order hash. The chosen centres are packed into longs and cached per World, or loaded from
 * BrickPyramidData when a save exists. generate() fills the part of each cached pyramid that
 * overlaps the chunk being populated. buildPyramids() instead picks spots whose whole footprint is
 * still ungenerated, builds them at once, replaces the cache and saves the centres.
 */
package com.talvatra.mc17101.world;

import cpw.mods.fml.common.IWorldGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.gen.ChunkProviderServer;

/**
 * Stepped square brick pyramids, at most MAX_PYRAMIDS per world, chosen from 500-chunk regions
 * near the origin. generate() fills each populated chunk's slice from the cached centres.
 * buildPyramids() builds whole pyramids at once in chunks not yet generated, and saves their
 * centres, which from then on stand for the computed ones.
 */
public final class BrickPyramidGenerator implements IWorldGenerator {

    private static final int REGION_CHUNKS = 500;
    private static final int MAX_PYRAMIDS = 3;
    private static final int MAX_BIOME_ATTEMPTS = 8;
    private static final int BUILD_MAX_ATTEMPTS = 256;
    private static final int PLAY_AREA_HALF_EXTENT_BLOCKS = 7500;
    /**
     * Each column's top is APEX_Y minus its distance from the centre, so the centre column reaches
     * 127 and the outer ring (distance 64) reaches 63.
     */
    private static final int APEX_Y = 127;
    private static final int PYRAMID_RADIUS_BLOCKS = 64;
    /**
     * Ceiling division: (64 + 15) / 16 = 4, so a footprint spans the centre chunk plus or minus 4
     * chunks, 9x9 chunks in all. That covers the block range centre-56..centre+72 around a chunk
     * whose centre block is chunk*16+8.
     */
    private static final int PYRAMID_RADIUS_CHUNKS = (PYRAMID_RADIUS_BLOCKS + 15) / 16;
    private static final long SPAWN_SALT = 0x427269637079726DL;
    private static final long PRIME_X = 341873128712L;
    private static final long PRIME_Z = 132897987541L;
    private static final long ORDER_MIX = 0x9E3779B97F4A7C15L;
    /**
     * Weak keys let an unloaded World's entry be dropped; every read and write goes through a
     * synchronized block on this map.
     */
    private static final Map<World, long[]> ACTIVE_CENTERS_BY_WORLD = new WeakHashMap<World, long[]>();

    @Override
    public void generate(Random unused, int chunkX, int chunkZ, World world,
            IChunkProvider chunkGenerator, IChunkProvider chunkProvider) {
        // Skips any world whose provider field_76574_g is nonzero.
        if (world.field_73011_w.field_76574_g != 0) {
            return;
        }

        long seed = world.func_72905_C();
        long[] centers = getOrComputeActiveCenters(seed, world);
        for (long packed : centers) {
            // Arithmetic shift restores a negative chunkX and the int cast keeps the low half
            // signed: 0xFFFFFFFF00000005 unpacks to (-1, 5).
            int centerChunkX = (int) (packed >> 32);
            int centerChunkZ = (int) packed;
            // A cheap chunk-box test; fillPyramidSlice clips to the exact block square.
            if (Math.abs(centerChunkX - chunkX) <= PYRAMID_RADIUS_CHUNKS
                    && Math.abs(centerChunkZ - chunkZ) <= PYRAMID_RADIUS_CHUNKS) {
                fillPyramidSlice(world, centerChunkX * 16 + 8, centerChunkZ * 16 + 8, chunkX, chunkZ);
            }
        }
    }

    /** Active pyramid centers as packed (chunkX, chunkZ) longs. */
    public static long[] getActiveCenters(World world) {
        return getOrComputeActiveCenters(world.func_72905_C(), world);
    }

    /**
     * Computing under the lock means concurrent first calls for one world compute once. After that
     * the seed argument is ignored. Centres saved by a build are taken as they are.
     */
    private static long[] getOrComputeActiveCenters(long seed, World world) {
        synchronized (ACTIVE_CENTERS_BY_WORLD) {
            long[] cached = ACTIVE_CENTERS_BY_WORLD.get(world);
            if (cached != null) {
                return cached;
            }
            // A saved set of built centres takes precedence over the seed-derived one.
            long[] computed = BrickPyramidData.load(world);
            if (computed == null) {
                computed = computeActiveCenters(seed, world);
            }
            ACTIVE_CENTERS_BY_WORLD.put(world, computed);
            return computed;
        }
    }

    /**
     * After clearing, the next lookup for each world loads saved data again or recomputes.
     */
    public static void clearCache() {
        synchronized (ACTIVE_CENTERS_BY_WORLD) {
            ACTIVE_CENTERS_BY_WORLD.clear();
        }
    }

    private static long[] computeActiveCenters(long seed, World world) {
        int playRadiusChunks = 469;
        // 469 / 500 is 0, so the radius is 1 and the search covers the 3x3 regions -1..1.
        int searchRegionRadius = playRadiusChunks / REGION_CHUNKS + 1;
        List<long[]> candidates = new ArrayList<long[]>();
        for (int rx = -searchRegionRadius; rx <= searchRegionRadius; rx++) {
            for (int rz = -searchRegionRadius; rz <= searchRegionRadius; rz++) {
                int[] center = resolveRegionCandidate(seed, rx, rz, world);
                if (center != null) {
                    // Same hash formula as buildPyramids and the region Randoms, so both paths
                    // rank regions the same way; the multiply wraps modulo 2^64.
                    long regionHash = seed ^ (rx * PRIME_X) ^ (rz * PRIME_Z) ^ SPAWN_SALT;
                    long orderHash = regionHash * ORDER_MIX;
                    candidates.add(new long[] { orderHash, center[0], center[1] });
                }
            }
        }
        // Unsigned comparison, so hashes with the top bit set sort after the others.
        candidates.sort((a, b) -> Long.compareUnsigned(a[0], b[0]));

        // With fewer than three qualifying regions the array is shorter, and it may be empty.
        int count = Math.min(MAX_PYRAMIDS, candidates.size());
        long[] result = new long[count];
        for (int i = 0; i < count; i++) {
            result[i] = packChunk((int) candidates.get(i)[1], (int) candidates.get(i)[2]);
        }
        return result;
    }

    /**
     * Builds at most MAX_PYRAMIDS pyramids in region-hash order, skipping spots
     * whose footprint touches an already generated chunk, and caches the built centers.
     */
    public static long[] buildPyramids(World world) {
        long seed = world.func_72905_C();
        int playRadiusChunks = 469;
        int searchRegionRadius = playRadiusChunks / REGION_CHUNKS + 1;

        List<long[]> regions = new ArrayList<long[]>();
        for (int rx = -searchRegionRadius; rx <= searchRegionRadius; rx++) {
            for (int rz = -searchRegionRadius; rz <= searchRegionRadius; rz++) {
                // A region only enters the ranking if its eight-attempt biome lookup succeeds.
                if (resolveRegionCandidate(seed, rx, rz, world) != null) {
                    long regionHash = seed ^ (rx * PRIME_X) ^ (rz * PRIME_Z) ^ SPAWN_SALT;
                    regions.add(new long[] { regionHash * ORDER_MIX, rx, rz });
                }
            }
        }
        regions.sort((a, b) -> Long.compareUnsigned(a[0], b[0]));

        List<Long> built = new ArrayList<Long>();
        for (long[] region : regions) {
            if (built.size() >= MAX_PYRAMIDS) {
                break;
            }
            // Replays the same seeded sequence as resolveRegionCandidate with up to 256 attempts,
            // and additionally requires an ungenerated footprint.
            int[] spot = findUngeneratedSpotInRegion(seed, (int) region[1], (int) region[2], world);
            if (spot == null) {
                continue;
            }
            built.add(packChunk(spot[0], spot[1]));
            // Caching before building means any generate() call made while buildPyramidAt loads
            // footprint chunks already sees this centre and the earlier ones.
            cacheBuiltCenters(world, built);
            buildPyramidAt(world, spot[0], spot[1]);
        }

        long[] result = new long[built.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = built.get(i).longValue();
        }
        synchronized (ACTIVE_CENTERS_BY_WORLD) {
            ACTIVE_CENTERS_BY_WORLD.put(world, result);
        }
        // A build that found no spot built nothing, so nothing is saved for it.
        if (result.length > 0) {
            BrickPyramidData.save(world, result);
        }
        return result;
    }

    private static void cacheBuiltCenters(World world, List<Long> centers) {
        // Copies into a fresh array so that later additions to the list do not change the cached
        // one.
        long[] snapshot = new long[centers.size()];
        for (int i = 0; i < snapshot.length; i++) {
            snapshot[i] = centers.get(i).longValue();
        }
        synchronized (ACTIVE_CENTERS_BY_WORLD) {
            ACTIVE_CENTERS_BY_WORLD.put(world, snapshot);
        }
    }

    private static int[] findUngeneratedSpotInRegion(long seed, int rx, int rz, World world) {
        long regionHash = seed ^ (rx * PRIME_X) ^ (rz * PRIME_Z) ^ SPAWN_SALT;
        Random det = new Random(regionHash);
        for (int attempt = 0; attempt < BUILD_MAX_ATTEMPTS; attempt++) {
            int candidateChunkX = rx * REGION_CHUNKS + det.nextInt(REGION_CHUNKS);
            int candidateChunkZ = rz * REGION_CHUNKS + det.nextInt(REGION_CHUNKS);
            int blockX = candidateChunkX * 16 + 8;
            int blockZ = candidateChunkZ * 16 + 8;
            // Keeps the candidate's centre block within 7500 blocks of the origin on both axes.
            if (Math.abs(blockX) > PLAY_AREA_HALF_EXTENT_BLOCKS
                    || Math.abs(blockZ) > PLAY_AREA_HALF_EXTENT_BLOCKS) {
                continue;
            }
            if (!isAllowedBiome(world.func_72807_a(blockX, blockZ))) {
                continue;
            }
            // Rejects the spot if even one of the 81 footprint chunks exists.
            if (footprintHasGeneratedChunk(world, candidateChunkX, candidateChunkZ)) {
                continue;
            }
            return new int[] { candidateChunkX, candidateChunkZ };
        }
        return null;
    }

    /** True if any chunk in this pyramid's build footprint is already loaded or saved. */
    private static boolean footprintHasGeneratedChunk(World world, int centerChunkX, int centerChunkZ) {
        for (int cx = centerChunkX - PYRAMID_RADIUS_CHUNKS; cx <= centerChunkX + PYRAMID_RADIUS_CHUNKS; cx++) {
            for (int cz = centerChunkZ - PYRAMID_RADIUS_CHUNKS; cz <= centerChunkZ + PYRAMID_RADIUS_CHUNKS; cz++) {
                if (isChunkGenerated(world, cx, cz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isChunkGenerated(World world, int chunkX, int chunkZ) {
        IChunkProvider provider = world.func_72863_F();
        // A provider that is not a ChunkProviderServer counts as generated, so no spot can pass
        // there. The same holds at the end for a loader other than AnvilChunkLoader.
        if (!(provider instanceof ChunkProviderServer)) {
            return true;
        }
        ChunkProviderServer cps = (ChunkProviderServer) provider;
        // A chunk that is currently loaded counts as generated without checking storage.
        if (cps.func_73149_a(chunkX, chunkZ)) {
            return true;
        }
        if (cps.field_73247_e instanceof AnvilChunkLoader) {
            return ((AnvilChunkLoader) cps.field_73247_e).chunkExists(world, chunkX, chunkZ);
        }
        return true;
    }

    /**
     * Builds one pyramid centered on (centerChunkX, centerChunkZ), loading each
     * footprint chunk on the server before filling its slice.
     */
    public static void buildPyramidAt(World world, int centerChunkX, int centerChunkZ) {
        int centerBlockX = centerChunkX * 16 + 8;
        int centerBlockZ = centerChunkZ * 16 + 8;

        // Without a server provider the chunks are not loaded first, but every slice is still
        // filled.
        ChunkProviderServer cps = world.func_72863_F() instanceof ChunkProviderServer
                ? (ChunkProviderServer) world.func_72863_F() : null;
        for (int cx = centerChunkX - PYRAMID_RADIUS_CHUNKS; cx <= centerChunkX + PYRAMID_RADIUS_CHUNKS; cx++) {
            for (int cz = centerChunkZ - PYRAMID_RADIUS_CHUNKS; cz <= centerChunkZ + PYRAMID_RADIUS_CHUNKS; cz++) {
                if (cps != null) {
                    cps.func_73158_c(cx, cz);
                }
                // Each call writes only the blocks inside chunk (cx, cz).
                fillPyramidSlice(world, centerBlockX, centerBlockZ, cx, cz);
            }
        }
    }

    private static int[] resolveRegionCandidate(long seed, int rx, int rz, World world) {
        long regionHash = seed ^ (rx * PRIME_X) ^ (rz * PRIME_Z) ^ SPAWN_SALT;
        Random det = new Random(regionHash);
        for (int attempt = 0; attempt < MAX_BIOME_ATTEMPTS; attempt++) {
            // Two nextInt calls per attempt, X then Z. Reordering them would move the candidates
            // in every world.
            int candidateChunkX = rx * REGION_CHUNKS + det.nextInt(REGION_CHUNKS);
            int candidateChunkZ = rz * REGION_CHUNKS + det.nextInt(REGION_CHUNKS);
            int blockX = candidateChunkX * 16 + 8;
            int blockZ = candidateChunkZ * 16 + 8;
            if (Math.abs(blockX) > PLAY_AREA_HALF_EXTENT_BLOCKS
                    || Math.abs(blockZ) > PLAY_AREA_HALF_EXTENT_BLOCKS) {
                continue;
            }
            BiomeGenBase biome = world.func_72807_a(blockX, blockZ);
            if (isAllowedBiome(biome)) {
                return new int[] { candidateChunkX, candidateChunkZ };
            }
        }
        return null;
    }

    private static long packChunk(int chunkX, int chunkZ) {
        // The mask stops a negative chunkZ from sign-extending over chunkX; without it, (3, -1)
        // would pack with all 64 bits set.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static boolean isAllowedBiome(BiomeGenBase biome) {
        if (biome == null) {
            return false;
        }
        // The identity checks here reject five specific vanilla biomes.
        if (biome == BiomeGenBase.field_76771_b) {
            return false;
        }
        if (biome == BiomeGenBase.field_150575_M) {
            return false;
        }
        if (biome == BiomeGenBase.field_76776_l) {
            return false;
        }
        if (biome == BiomeGenBase.field_76781_i) {
            return false;
        }
        if (biome == BiomeGenBase.field_76777_m) {
            return false;
        }
        // A null name becomes "" and is allowed; any name containing "mesa" in any letter case is
        // rejected.
        String name = biome.field_76791_y == null ? "" : biome.field_76791_y.toLowerCase(Locale.ROOT);
        return !name.contains("mesa");
    }

    /** Single-chunk fill seam for pure tests; buildPyramidAt loops the same fill over the footprint. */
    public static void fillSliceForTest(World world, int centerBlockX, int centerBlockZ, int chunkX, int chunkZ) {
        fillPyramidSlice(world, centerBlockX, centerBlockZ, chunkX, chunkZ);
    }

    private static void fillPyramidSlice(World world, int centerBlockX, int centerBlockZ,
            int chunkX, int chunkZ) {
        int chunkBlockX = chunkX * 16;
        int chunkBlockZ = chunkZ * 16;
        // Intersects the chunk with the pyramid's square. Example: centre chunk 0 gives centre
        // block 8 and range -56..72, so chunk 5 (80..95) gets xStart 80 > xEnd 72 and returns.
        int xStart = Math.max(chunkBlockX, centerBlockX - PYRAMID_RADIUS_BLOCKS);
        int xEnd = Math.min(chunkBlockX + 15, centerBlockX + PYRAMID_RADIUS_BLOCKS);
        int zStart = Math.max(chunkBlockZ, centerBlockZ - PYRAMID_RADIUS_BLOCKS);
        int zEnd = Math.min(chunkBlockZ + 15, centerBlockZ + PYRAMID_RADIUS_BLOCKS);
        if (xStart > xEnd || zStart > zEnd) {
            return;
        }

        for (int x = xStart; x <= xEnd; x++) {
            int dx = Math.abs(x - centerBlockX);
            for (int z = zStart; z <= zEnd; z++) {
                int dz = Math.abs(z - centerBlockZ);
                // Chebyshev distance makes each layer a square ring: at d = 10 the column tops out
                // at 117.
                int d = Math.max(dx, dz);
                if (d > PYRAMID_RADIUS_BLOCKS) {
                    continue;
                }
                int topY = APEX_Y - d;
                // Fill from just above the terrain surface up to this column's layer height.
                int terrainY = world.func_72825_h(x, z) - 1;
                for (int y = terrainY + 1; y <= topY; y++) {
                    // Flag 2, the same flag the hut generator uses.
                    world.func_147465_d(x, y, z, Blocks.field_150336_V, 0, 2);
                }
            }
        }
    }
}
