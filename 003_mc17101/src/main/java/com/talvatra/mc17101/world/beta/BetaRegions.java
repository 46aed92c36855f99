package com.talvatra.mc17101.world.beta;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.access.ChunkSaveQueueAccess;
import com.talvatra.mc17101.core.config.ModConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.IChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraft.world.gen.layer.IntCache;

/**
 * Beta-terrain regions on the Overworld.
 * <p>
 * The world is tiled by cells of {@code spacing} blocks. Each cell holds one candidate <i>blob</i>,
 * roughly {@code radius} wide. A blob becomes real the first time its cell is asked for, and only
 * if its centre is not sea or mushroom island and no chunk around it has been generated yet -- in
 * the {@code ChunkProviderServer} cache, still in the save queue, or already in an {@code .mca}.
 * <p>
 * The decision lives in a {@code WorldSavedData} ({@code btb_beta_regions}) in the world save, so
 * it is stable across world loads. Construction parks the instance in a thread-local and the load
 * hook picks it up.
 * <p>
 * Inside a blob the biome follows the {@link BetaClimate}. About one blob in three gets a
 * monolith site and about one in three a sky-island site, placed away from the blob's edge.
 */
public final class BetaRegions {

    /**
     * Gap between a blob's largest possible extent and its cell border.
     */
    static final int CLEAR_MARGIN = 96;

    /** Margin (blocks) around a candidate blob within which ANY generated chunk vetoes it. */
    static final int DECISION_MARGIN = CLEAR_MARGIN + 64;

    /** How far the outer boundary may sit from the nominal radius, as a factor of the radius. */
    static final double SHAPE_MAX = 1.38;

    /** Smallest reach of the boundary, as a factor of the radius. */
    static final double SHAPE_MIN = 0.62;

    private static final ThreadLocal<BetaRegions> CREATED = new ThreadLocal<>();

    final long worldSeed;
    /** Whole-map climate. */
    final BetaClimate climate;
    /** Whole-map relief. */
    private final BetaTerrain terrain;
    /** Whole-map sky-island lookup. */
    private final BetaSkyIsland skyIsland;
    /** Biome layer at 4-block resolution, used for the sea check and edge sampling. */
    private final GenLayer landLayer;

    // Set by bind(), cleared by unbind().
    private volatile WorldServer world;
    private volatile BetaRegionData data;

    /**
     * The active geometry. Defaulted to the config, then mirrored from {@link #data}'s saved
     * values at {@link #bind}, so a changed config cannot re-tile an existing world.
     */
    private volatile int spacing;
    private volatile int radius;

    /**
     * Holds inactive regions as well, so rejected cells are not decided twice.
     */
    private final Map<Long, Region> regions = new ConcurrentHashMap<>();
    /**
     * One-entry memo of the last cell looked up. Holds the {@link #region} RESULT (possibly
     * {@code null}), so consecutive columns in the same cell skip the map probe. Immutable and
     * swapped whole, so a reader can never pair a key with the wrong result. Reset on bind/unbind.
     */
    private volatile LastCell last;

    /** Test hook: region lookups return {@code null} and biomes pass through unchanged. */
    public static volatile boolean bypassForTest;

    /** Duration in milliseconds of the last grid edge build. */
    public static volatile double edgeMillis;

    private static final double EDGE_GRID_MARGIN = 64;

    /** Test hook: give EVERY blob both gimmicks. */
    public static volatile boolean forceEasterEggs;

    private static final class LastCell {
        final long key;
        final Region region;

        LastCell(long key, Region region) {
            this.key = key;
            this.region = region;
        }
    }

    BetaRegions(long worldSeed, GenLayer landLayer) {
        this.worldSeed = worldSeed;
        this.climate = new BetaClimate(BetaClimate.climateSeedFor(worldSeed));
        this.terrain = new BetaTerrain(climate.seed());
        this.skyIsland = new BetaSkyIsland(climate.seed());
        this.landLayer = landLayer;
        spacing = ModConfig.betaRegionSpacing;
        radius = ModConfig.betaRegionRadius;
    }

    /** Stash a freshly-constructed instance for the upcoming world load. */
    static void noteCreated(BetaRegions regions) {
        // Only the first instance is kept until takeCreated runs; a later one is ignored.
        if (CREATED.get() == null) {
            CREATED.set(regions);
        }
    }

    static BetaRegions takeCreated(long worldSeed) {
        BetaRegions regions = CREATED.get();
        // The slot is always cleared, even when the seed does not match and null is returned.
        CREATED.remove();
        return regions != null && regions.worldSeed == worldSeed ? regions : null;
    }

    // -- Binding to a loaded world --------------------------------------------------------------

    void bind(WorldServer server) {
        BetaRegionData saved = (BetaRegionData) server.field_72988_C.func_75742_a(BetaRegionData.class,
                "btb_beta_regions");
        if (saved == null) {
            saved = new BetaRegionData("btb_beta_regions");
            server.field_72988_C.func_75745_a("btb_beta_regions", saved);
        }
        // Data without a usable spacing/radius adopts the config; it is only worth a complaint
        // when it already holds decisions or a non-zero value.
        if (saved.spacing <= 0 || saved.radius <= 0) {
            // Fresh data (0/0 and no decisions) adopts the config silently.
            if (!saved.decisions.isEmpty() || saved.spacing != 0 || saved.radius != 0) {
                OnePointSevenMod.LOG.error(
                        "Beta regions: the saved spacing/radius ({}/{}) is unusable; "
                                + "using the config's {}/{}",
                        saved.spacing, saved.radius,
                        ModConfig.betaRegionSpacing, ModConfig.betaRegionRadius);
            }
            saved.spacing = ModConfig.betaRegionSpacing;
            saved.radius = ModConfig.betaRegionRadius;
            saved.func_76185_a();
        }
        // The biome ids the land was generated under: adopted once from the config, and any later
        // change is reported, since land already generated keeps the old ids.
        if (saved.biomeIdStart < 0) {
            saved.biomeIdStart = ModConfig.betaBiomeIdStart;
            saved.func_76185_a();
        } else if (saved.biomeIdStart != ModConfig.betaBiomeIdStart) {
            OnePointSevenMod.LOG.error(
                    "Beta regions: this world's Beta land was saved with biome ids {}..{}, but "
                            + "betaBiomeIdStart is now {}. Land generated before shows other "
                            + "biomes; set betaBiomeIdStart back to {} to fix it.",
                    saved.biomeIdStart, saved.biomeIdStart + BetaBiome.Kind.values().length - 1,
                    ModConfig.betaBiomeIdStart, saved.biomeIdStart);
        }
        // Example: a saved 3000/900 becomes spacing 3000 and radius min(900, 750) = 750. The
        // clamped values are not written back, so the saved data keeps what it had.
        spacing = Math.max(2000, saved.spacing);
        // Keep blobs well apart: the radius is capped at a quarter of the spacing.
        radius = Math.max(100, Math.min(saved.radius, spacing / 4));
        regions.clear();
        last = null;
        this.data = saved;
        this.world = server;
        // This must follow the spacing/radius assignment above, because candidate() reads both
        // fields.
        for (Map.Entry<Long, Boolean> entry : saved.decisions.entrySet()) {
            long key = entry.getKey();
            // This inverts cellKey. The arithmetic shift restores a negative cellX, and the int
            // cast keeps the low 32 bits as cellZ.
            int cellX = (int) (key >> 32);
            int cellZ = (int) key;
            Region region = candidate(cellX, cellZ, shapeOf(saved, key));
            region.active = entry.getValue();
            regions.put(key, region);
        }
    }

    void unbind() {
        world = null;
        data = null;
        regions.clear();
        last = null;
    }

    WorldServer world() {
        return world;
    }

    /** Cell spacing in blocks. */
    public int spacing() {
        return spacing;
    }

    public int radius() {
        return radius;
    }

    public BetaClimate climate() {
        return climate;
    }

    BetaTerrain terrain() {
        return terrain;
    }

    BetaSkyIsland skyIsland() {
        return skyIsland;
    }

    /**
     * Overlay the Beta biome on a vanilla biome id: {@code vanillaId} for most columns, the
     * climate's Beta biome inside an active blob. Unless {@code blocks} is set, sea and mushroom
     * biomes are left alone.
     */
    int biomeAt(int x, int z, int vanillaId, boolean blocks) {
        if (world == null || bypassForTest) return vanillaId;
        // With blocks set, sea and mushroom columns inside an active blob are replaced too.
        if (!blocks && !replaceable(vanillaId)) return vanillaId;
        Region region = regionOf(x, z);
        if (region == null || !region.contains(x, z)) return vanillaId;
        BetaBiome biome = BetaBiomes.of(climate.kindAt(x, z));
        return biome == null ? vanillaId : biome.field_76756_M;
    }

    // -- Blob lookup ---------------------------------------------------------------------------

    public Region regionOf(int x, int z) {
        // Spacing is read once so both axes use the same value during a concurrent bind. floorDiv
        // puts x = -1 in cell -1, not 0.
        int size = spacing;
        return region(Math.floorDiv(x, size), Math.floorDiv(z, size));
    }

    /** The region covering this column iff it is ACTIVE, WITHOUT resolving an undecided cell. */
    Region knownRegionOf(int x, int z){
        int size = spacing;
        return knownRegion(Math.floorDiv(x, size), Math.floorDiv(z, size));
    }

    /**
     * The region only if it is already created and ACTIVE -- unlike {@link #region} this never
     * resolves an undecided cell.
     */
    Region knownRegion(int cellX, int cellZ) {
        if (bypassForTest) return null;
        Region known = regions.get(cellKey(cellX, cellZ));
        return known != null && known.active ? known : null;
    }

    /**
     * The sampled boundary of {@code region}, built on first read and cached on the region.
     */
    BetaEdge edgeOf(Region region) {
        // Not synchronized: concurrent first readers may each build an edge, and the last
        // assignment stays.
        BetaEdge built = region.edge;
        if (built != null) return built;
        WorldServer server = world;
        if (region.shape.version == 1) {
            // Version 1: one biome sample per angle, 6 blocks past the edge.
            byte[] ring = new byte[256];
            for (int i = 0; i < 256; i++) {
                double angle = i * Math.PI * 2.0 / 256;
                double reach = region.edgeAt(angle) + 6.0;
                int wx = region.centerX + (int) Math.floor(Math.cos(angle) * reach);
                int wz = region.centerZ + (int) Math.floor(Math.sin(angle) * reach);
                // Ids are stored as bytes, so ids above 127 read back negative when read as
                // signed.
                ring[i] = (byte) (server == null
                        ? BiomeGenBase.field_76772_c.field_76756_M
                        : server.func_72959_q().func_76935_a(wx, wz).field_76756_M);
            }
            built = BetaEdge.ringed(region.shape, ring);
        } else {
            int inner = BetaEdge.gridInner(region.shape);
            int radii = BetaEdge.gridRadii(region.shape);
            int angles = 512;
            byte[] grid = new byte[angles * radii];
            boolean[] looked = new boolean[angles * radii];
            // Biome layer windows of 16x16 quarters, keyed by window, so neighbouring rays reuse them.
            java.util.Map<Long, int[]> quarterWindows = new java.util.HashMap<>();
            long startedAt = System.nanoTime();
            for (int a = 0; a < angles; a++) {
                double angle = a * Math.PI * 2.0 / angles;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                for (int j = 0; j < radii; j++) {
                    // Radial samples are 16 blocks apart, starting at inner.
                    double reach = inner + j * 16;
                    int wx = region.centerX + (int) Math.floor(cos * reach);
                    int wz = region.centerZ + (int) Math.floor(sin * reach);
                    // Only sample near the boundary; the rest of the ray is filled in below.
                    double depth = region.shape.depth(wx, wz);
                    // Depth is positive inside the shape, so samples cover only the band from 64
                    // blocks outside to 96 blocks inside. That band bounds how many layer windows
                    // are built.
                    if (depth < -64.0 || depth > 96.0) continue;
                    int sampledId = BiomeGenBase.field_76772_c.field_76756_M;
                    if (server != null) {
                        // Quarter resolution: one layer value per 4 blocks. A window is 16x16
                        // quarters, that is 64x64 blocks.
                        int gx = wx >> 2;
                        int gz = wz >> 2;
                        long window = cellKey(gx >> 4, gz >> 4);
                        int[] biomes = quarterWindows.get(window);
                        if (biomes == null) {
                            // Shifting right then left floors negative quarters to the window
                            // origin. The result is cloned before IntCache.func_76446_a, so the
                            // stored window does not share the array the layer returned.
                            biomes = (int[]) landLayer.func_75904_a(gx >> 4 << 4, gz >> 4 << 4, 16, 16)
                                    .clone();
                            IntCache.func_76446_a();
                            quarterWindows.put(window, biomes);
                        }
                        sampledId = biomes[(gx & 15) + (gz & 15) * 16];
                    }
                    grid[a * radii + j] = (byte) sampledId;
                    looked[a * radii + j] = true;
                }
                int row = a * radii;
                int first = -1;
                for (int j = 0; j < radii && first < 0; j++) {
                    if (looked[row + j]) first = j;
                }
                if (first < 0) {
                    // Nothing sampled on this ray: it reads plains throughout.
                    Arrays.fill(grid, row, row + radii, (byte) BiomeGenBase.field_76772_c.field_76756_M);
                } else {
                    // Cells before the first sample copy it; later gaps copy the previous sample.
                    for (int j = 0; j < first; j++) {
                        grid[row + j] = grid[row + first];
                    }
                    int lastLooked = first;
                    for (int j = first + 1; j < radii; j++) {
                        if (looked[row + j]) {
                            lastLooked = j;
                        } else {
                            grid[row + j] = grid[row + lastLooked];
                        }
                    }
                }
            }
            // Only the v2 build updates this.
            edgeMillis = (System.nanoTime() - startedAt) / 1.0e6;
            built = BetaEdge.gridded(region.shape, grid, inner, radii);
        }
        region.edge = built;
        return built;
    }

    /**
     * The active region for a cell, else {@code null}. An undecided cell is decided here and the
     * decision saved, unless regions are disabled in the config.
     */
    public Region region(int cellX, int cellZ) {
        if (bypassForTest) return null;
        long key = cellKey(cellX, cellZ);
        LastCell hit = last;
        // A memo hit may return null: misses are memoized as well.
        if (hit != null && hit.key == key) return hit.region;
        Region cached = regions.get(key);
        if (cached != null) {
            // Memoize misses too: most cells are not active regions.
            Region result = cached.active ? cached : null;
            last = new LastCell(key, result);
            return result;
        }
        BetaRegionData saved = data;
        if (world == null || saved == null) return null;
        // Checked again under the lock so a cell is decided and logged only once.
        synchronized (this) {
            cached = regions.get(key);
            if (cached != null) return cached.active ? cached : null;
            Boolean decided = saved.decisions.get(key);
            // With regions disabled, only cells decided earlier are still honoured.
            if (decided == null && !ModConfig.betaRegionsEnabled) return null;
            int shapeVersion = shapeOf(saved, key);
            Region candidate = candidate(cellX, cellZ, shapeVersion);
            if (decided == null) {
                decided = decide(candidate);
                saved.decisions.put(key, decided);
                // The shape version is stored beside the decision.
                saved.shapes.put(key, shapeVersion);
                saved.func_76185_a();
                OnePointSevenMod.LOG.info("Beta region cell {},{} around {},{}: {}",
                        cellX, cellZ, candidate.centerX, candidate.centerZ,
                        decided ? "placed" : "not placed (sea, or land already generated)");
                // Save a placed region's decision right away.
                if (decided && world.field_72988_C != null) world.field_72988_C.func_75744_a();
            }
            candidate.active = decided;
            regions.put(key, candidate);
            return candidate.active ? candidate : null;
        }
    }

    /** The recorded decision for a cell, or {@code null} if it has never been resolved. */
    public Boolean decisionOf(int cellX, int cellZ) {
        BetaRegionData saved = data;
        return saved == null ? null : saved.decisions.get(cellKey(cellX, cellZ));
    }

    /** The candidate blob for a cell WITHOUT resolving the decision. */
    public Region candidateOf(int cellX, int cellZ) {
        // With no bound data every cell reads as undecided, so this gives the v2 shape.
        return candidate(cellX, cellZ, shapeOf(data, cellKey(cellX, cellZ)));
    }

    /** The shape version of a cell: v2 for undecided cells, v1 for decided cells without a saved one. */
    private static int shapeOf(BetaRegionData saved, long cell) {
        return shapeFor(saved != null && saved.decisions.containsKey(cell),
                saved == null ? null : saved.shapes.get(cell));
    }

    /** An undecided cell is v2; a decided one uses its saved version, or v1 if none was saved. */
    public static int shapeFor(boolean decided, Integer persisted) {
        if (!decided) return 2;
        return persisted == null ? 1 : persisted;
    }

    /** Deterministic candidate geometry for a cell: a pure function of worldSeed and the cell. */
    private Region candidate(int cellX, int cellZ, int shapeVersion) {
        // The multiplications run in long because the constants are long literals, so no int
        // overflow occurs. Changing any constant here, or either xor below, moves every blob and
        // site in existing worlds, since bind rebuilds saved cells from this formula.
        long cellKey = worldSeed ^ cellX * 341873128712L ^ cellZ * 132897987541L;
        // The order of draws from this Random is part of the layout: centre X, centre Z, three
        // phases, two gimmick rolls, angle, two offsets. The phases are drawn even for v2 shapes,
        // so later draws line up in both versions. Inserting or reordering a draw shifts
        // everything after it.
        Random random = new Random(cellKey ^ 0xBE7A_0000L);
        int span = spacing;
        // Clear the deformed extent, not just the nominal radius, so the blob's worst case fits.
        int margin = (int) Math.ceil(radius * SHAPE_MAX) + CLEAR_MARGIN;
        // The floor of 1 keeps nextInt from getting zero or a negative bound.
        int range = Math.max(1, span - 2 * margin);
        int centerX = cellX * span + margin + random.nextInt(range);
        int centerZ = cellZ * span + margin + random.nextInt(range);
        double[] phases = {random.nextDouble() * Math.PI * 2.0, random.nextDouble() * Math.PI * 2.0,
                random.nextDouble() * Math.PI * 2.0};
        RegionShape shape = shapeVersion == 1
                ? RegionShape.wavy(centerX, centerZ, radius, phases)
                : RegionShape.warped(centerX, centerZ, radius, new Random(cellKey ^ 0x5EA5_ED00L));
        Region region = new Region(cellX, cellZ, shape);
        // Room for the gimmick sites, kept well inside the shape.
        double safe = shapeVersion == 1
                ? radius * SHAPE_MIN
                : Math.min(radius * SHAPE_MIN, Math.max(0.0, shape.inner - 64.0) / 0.55);
        // Both rolls are drawn even when forceEasterEggs is set, so forcing does not shift the
        // later draws.
        boolean wantsMonolith = random.nextInt(3) == 0; // ~1 in 3 blobs grows one
        boolean wantsIsland = random.nextInt(3) == 0; // ~1 in 3 blobs gets a sky island
        // One angle serves both sites; the island negates it, which puts it on the opposite side.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double monolithOffset = (0.25 + random.nextDouble() * 0.3) * safe;
        double islandOffset = (0.25 + random.nextDouble() * 0.3) * safe;
        if (wantsMonolith || forceEasterEggs) {
            region.monolith = new int[]{
                    centerX + (int) (Math.cos(angle) * monolithOffset),
                    centerZ + (int) (Math.sin(angle) * monolithOffset)
            };
        }
        // The sky island sits on the opposite side of the centre from the monolith.
        if (wantsIsland || forceEasterEggs) {
            region.skyIsland = new int[]{
                    centerX - (int) (Math.cos(angle) * islandOffset),
                    centerZ - (int) (Math.sin(angle) * islandOffset)
            };
        }
        return region;
    }

    // -- The decision ---------------------------------------------------------------------------

    /**
     * Whether the candidate may be placed: only where its centre is not sea or mushroom island,
     * and only if no chunk within reach of it has been generated yet.
     */
    private boolean decide(Region candidate) {
        int centreBiome = landLayer.func_75904_a(candidate.centerX >> 2, candidate.centerZ >> 2, 1, 1)[0];
        if (!replaceable(centreBiome)) return false;
        // Example: radius 500 gives ceil(690) + 160 = 850 blocks, so about 107 chunks per axis,
        // over 11,000 chunk checks in the worst case.
        int reach = (int) Math.ceil(candidate.radius * SHAPE_MAX) + DECISION_MARGIN;
        int minChunkX = (candidate.centerX - reach) >> 4;
        int maxChunkX = (candidate.centerX + reach) >> 4;
        int minChunkZ = (candidate.centerZ - reach) >> 4;
        int maxChunkZ = (candidate.centerZ + reach) >> 4;
        // Scoped to one decision, so a region file created afterwards is not missed on a later
        // decision.
        Map<Long, Boolean> worldFiles = new HashMap<>();
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (generated(cx, cz, worldFiles)) return false;
            }
        }
        return true;
    }

    /**
     * Whether a chunk already exists: loaded in the provider, still queued for saving, or present
     * in its region file. A loader that is not Anvil counts as generated. Region file existence is
     * cached per file in {@code worldFiles}.
     */
    private boolean generated(int chunkX, int chunkZ, Map<Long, Boolean> worldFiles) {
        ChunkProviderServer provider = world.field_73059_b;
        if (provider.func_73149_a(chunkX, chunkZ)) return true;
        IChunkLoader loader = provider.field_73247_e;
        if (loader instanceof ChunkSaveQueueAccess
                && ((ChunkSaveQueueAccess) loader).btb$isQueuedForSave(chunkX, chunkZ)) {
            return true;
        }
        // An unknown loader cannot be inspected, so the candidate is rejected rather than risk
        // overlapping saved land.
        if (!(loader instanceof AnvilChunkLoader)) return true; // non-Anvil unknown => fail closed
        File root = ((AnvilChunkLoader) loader).field_75825_d;
        // A region file spans 32x32 chunks, and >> 5 floors negative chunk coordinates. cellKey is
        // reused only to pair the two file coordinates.
        long regionKey = cellKey(chunkX >> 5, chunkZ >> 5);
        Boolean regionExists = worldFiles.get(regionKey);
        if (regionExists == null) {
            regionExists = new File(new File(root, "region"),
                    "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca").isFile();
            worldFiles.put(regionKey, regionExists);
        }
        // RegionFileCache is consulted only when the .mca file exists.
        return regionExists
                && RegionFileCache.func_76550_a(root, chunkX, chunkZ)
                        .chunkExists(chunkX & 31, chunkZ & 31);
    }

    /**
     * Whether Beta land may be laid over this biome: anything but the oceans and the mushroom
     * island biomes.
     */
    static boolean replaceable(int biomeId) {
        return biomeId != BiomeGenBase.field_76771_b.field_76756_M        // Ocean
                && biomeId != BiomeGenBase.field_150575_M.field_76756_M   // Deep Ocean
                && biomeId != BiomeGenBase.field_76776_l.field_76756_M     // Frozen Ocean
                && biomeId != BiomeGenBase.field_76789_p.field_76756_M    // Mushroom Island
                && biomeId != BiomeGenBase.field_76788_q.field_76756_M; // Mushroom Island Shore
    }

    /** Packs two ints into one map key, without signed-extension collisions. */
    static long cellKey(int a, int b) {
        // Without the mask, a negative b would sign-extend over the high half and clash with other
        // keys.
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    // ======================================================================================

    /** One cell's (candidate) blob. Geometry is always re-derivable; only {@link #active} persists. */
    public static final class Region {
        public final int cellX;
        public final int cellZ;
        public final int centerX;
        public final int centerZ;
        /** Nominal radius in blocks. */
        public final int radius;
        public final RegionShape shape;
        /** Whether the decision said place -- the only per-region fact that is saved. */
        volatile boolean active;
        /** Gimmick sites, or {@code null} when the blob has none. */
        public int[] monolith;
        public int[] skyIsland;
        volatile int[] skyWindow;
        /** The sampled boundary for this shape, built on first use by {@link #edgeOf} and never saved. */
        volatile BetaEdge edge;

        Region(int cellX, int cellZ, RegionShape shape) {
            this.cellX = cellX;
            this.cellZ = cellZ;
            this.centerX = shape.centerX;
            this.centerZ = shape.centerZ;
            this.radius = shape.radius;
            this.shape = shape;
        }

        /** Absolute boundary membership. */
        public boolean contains(int x, int z) {
            return shape.contains(x, z);
        }

        /** Weight of the Beta terrain at a column: 1 deep inside, 0 outside, smoothstepped over 64 blocks at the edge. */
        public double blendWeight(int x, int z) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double radiusSq = dx * dx + dz * dz;
            double half = 32.0;
            // Quick exits before the shape's depth is computed.
            double inner = shape.inner - half;
            // The inner > 0 guard matters because squaring a negative inner would pass the test
            // wrongly.
            if (inner > 0.0 && radiusSq <= inner * inner) return 1.0;
            double outer = shape.outer + half;
            if (radiusSq >= outer * outer) return 0.0;
            double depth = shape.depth(x, z);
            // Example: depth 0 gives blend 0.5 and weight 0.5. Depth 16 gives 0.75, so 0.5625 *
            // 1.5 = 0.84375.
            double blend = (depth + half) / 64.0;
            if (blend <= 0.0) return 0.0;
            if (blend >= 1.0) return 1.0;
            return blend * blend * (3.0 - 2.0 * blend);
        }

        /** Distance from the centre to the boundary along {@code step} (radians). */
        public double edgeAt(double step) {
            return shape.edgeAlong(step);
        }

    }
}
