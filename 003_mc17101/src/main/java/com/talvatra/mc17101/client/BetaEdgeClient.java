package com.talvatra.mc17101.client;

import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaEdge;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.util.MathHelper;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Client-side copy of the Beta/vanilla edges received from the server. Near an edge the Beta
 * grass and foliage colours fade into the colours of the neighbouring vanilla biomes over
 * {@value #FADE_BLOCKS} blocks of depth.
 */
@SideOnly(Side.CLIENT)
public final class BetaEdgeClient {

    /** Per-thread count of band fills, for tests. */
    private static final ThreadLocal<long[]> FILLS = new ThreadLocal<long[]>() {

        @Override
        protected long[] initialValue() {
            // One slot, so the count can be bumped in place without boxing.
            return new long[1];
        }
    };

    /**
     * Only the calling thread's fills are counted.
     */
    public static long fillsForTest() {
        return FILLS.get()[0];
    }

    /** Depth over which the tint fades from vanilla to full Beta. */
    private static final float FADE_BLOCKS = 32.0F;

    /**
     * The array is swapped whole and never changed in place, so a reader's snapshot stays
     * consistent.
     */
    private static volatile BetaEdge[] edges = new BetaEdge[0];

    /** Bumped whenever the edge set changes; invalidates the per-thread band cache. */
    private static volatile int generation;

    private BetaEdgeClient() {
    }

    /**
     * Installs a fresh edge set and marks chunks near the player for re-render where a new edge
     * region appeared.
     */
    public static void apply(BetaEdge[] received) {
        BetaEdge[] old = edges;
        edges = received;
        // Written after edges, and band reads it before edges, so a band stamped with the newest
        // generation was filled from at least that set.
        generation++;

        Minecraft mc = Minecraft.func_71410_x();
        // The new set is still installed; only the re-render is skipped.
        if (mc.field_71441_e == null || mc.field_71438_f == null || mc.field_71439_g == null) {
            return;
        }
        // Only regions missing from the old set trigger a re-render; edges dropped from the set
        // trigger none here.
        for (BetaEdge edge : received) {
            if (known(old, edge)) {
                continue;
            }
            remesh(mc, edge);
        }
    }

    public static void clear() {
        edges = new BetaEdge[0];
        generation++;
    }

    public static BetaEdge[] edgesForTest() {
        return edges;
    }

    /**
     * The grass colour for a block: the Beta colour, blended toward the vanilla neighbours'
     * colour near an edge.
     */
    public static int grass(int beta, int x, int z) {
        Band band = band(x, z);
        // The masks keep negative coordinates in range: x = -1 uses column 15.
        int i = ((x & 15) << 4) | (z & 15);
        float weight = band.weight[i];
        // Weight 1 returns the Beta colour unchanged; weight 0 returns the vanilla neighbour
        // colour.
        return weight >= 1.0F ? beta : mix(band.grass[i], beta, weight);
    }

    /** The foliage colour counterpart of {@link #grass}. */
    public static int foliage(int beta, int x, int z) {
        Band band = band(x, z);
        int i = ((x & 15) << 4) | (z & 15);
        float weight = band.weight[i];
        return weight >= 1.0F ? beta : mix(band.foliage[i], beta, weight);
    }

    /** Cached edge weights and vanilla colours for one chunk. */
    private static final class Band {

        /**
         * False until the first fill, so a fresh band never reports chunk 0,0 as cached.
         */
        boolean valid;
        int chunkX;
        int chunkZ;
        int generation;

        /** Beta weight and the vanilla neighbour colours per column, indexed {@code x << 4 | z}. */
        final float[] weight = new float[256];

        final int[] grass = new int[256];
        final int[] foliage = new int[256];

        /**
         * Grows by one as needed and is reused across fills; entries past count are ignored.
         */
        private BetaEdge[] near = new BetaEdge[0];
        /**
         * Scratch space for neighbours; only the first returned count of entries is read.
         */
        private final int[] ids = new int[4];
        private final float[] shares = new float[4];

        void fill(BetaEdge[] edges, int chunkX, int chunkZ) {
            // Columns no edge reaches stay at 1, so their stale grass and foliage entries are
            // never read.
            Arrays.fill(weight, 1.0F);
            int count = 0;
            for (BetaEdge edge : edges) {
                if (!edge.mayTouchBand(chunkX, chunkZ)) {
                    continue;
                }
                if (count == near.length) {
                    near = java.util.Arrays.copyOf(near, count + 1);
                }
                near[count++] = edge;
            }
            if (count == 0) {
                return;
            }
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = (chunkX << 4) | lx;
                    int z = (chunkZ << 4) | lz;
                    // The first edge within 32 blocks decides the column; an unknown neighbour
                    // ends the search and leaves it at full Beta.
                    for (int e = 0; e < count; e++) {
                        BetaEdge edge = near[e];
                        double depth = edge.depth(x, z);
                        if (Double.isNaN(depth) || depth >= FADE_BLOCKS) {
                            continue;
                        }
                        int neighbours = edge.neighbours(x, z, ids, shares);
                        float r = 0;
                        float g = 0;
                        float b = 0;
                        float fr = 0;
                        float fg = 0;
                        float fb = 0;
                        boolean known = true;
                        // A missing or Beta neighbour leaves the column at full Beta colour.
                        for (int n = 0; n < neighbours; n++) {
                            BiomeGenBase biome = vanilla(ids[n]);
                            if (biome == null) {
                                known = false;
                                break;
                            }
                            float share = shares[n];
                            if (share <= 0.0F) {
                                continue;
                            }
                            // Colours are taken at height 64 and summed weighted by the shares
                            // exactly as given.
                            int grassColour = biome.func_150558_b(x, 64, z);
                            int foliageColour = biome.func_150571_c(x, 64, z);
                            r += ((grassColour >> 16) & 0xFF) * share;
                            g += ((grassColour >> 8) & 0xFF) * share;
                            b += (grassColour & 0xFF) * share;
                            fr += ((foliageColour >> 16) & 0xFF) * share;
                            fg += ((foliageColour >> 8) & 0xFF) * share;
                            fb += (foliageColour & 0xFF) * share;
                        }
                        if (!known) {
                            break;
                        }
                        // Negative depth counts as the edge itself.
                        double t = Math.max(0.0D, depth) / (double) FADE_BLOCKS;
                        int i = (lx << 4) | lz;
                        // Smoothstep fade toward full Beta colour.
                        weight[i] = (float) (t * t * (3.0D - 2.0D * t));
                        grass[i] = rgb(r, g, b);
                        foliage[i] = rgb(fr, fg, fb);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Nine bands per thread, slotted by chunk coordinates mod 3, so the chunks of any 3 by 3
     * neighbourhood never evict each other.
     */
    private static final ThreadLocal<Band[]> CACHE = new ThreadLocal<Band[]>() {

        @Override
        protected Band[] initialValue() {
            Band[] bands = new Band[9];
            for (int i = 0; i < bands.length; i++) {
                bands[i] = new Band();
            }
            return bands;
        }
    };

    private static Band band(int x, int z) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // floorMod keeps negative chunks in 0..2: chunk -1 uses slot 2.
        Band band = CACHE.get()[Math.floorMod(chunkX, 3) * 3 + Math.floorMod(chunkZ, 3)];
        int current = generation;

        if (!band.valid || band.chunkX != chunkX || band.chunkZ != chunkZ || band.generation != current) {
            band.fill(edges, chunkX, chunkZ);
            band.chunkX = chunkX;
            band.chunkZ = chunkZ;
            band.generation = current;
            band.valid = true;
            FILLS.get()[0]++;
        }
        return band;
    }

    private static BiomeGenBase vanilla(int id) {
        BiomeGenBase biome = BiomeGenBase.func_150565_n()[id];
        // Beta biomes count as unknown, the same as empty ids.
        return biome == null || biome instanceof BetaBiome ? null : biome;
    }

    private static int rgb(float r, float g, float b) {
        return (MathHelper.func_76125_a(Math.round(r), 0, 255) << 16)
                | (MathHelper.func_76125_a(Math.round(g), 0, 255) << 8)
                | MathHelper.func_76125_a(Math.round(b), 0, 255);
    }

    /**
     * t 0 returns from and t 1 returns to, each channel rounded and clamped.
     */
    static int mix(int from, int to, float t) {
        int r = channel((from >> 16) & 255, (to >> 16) & 255, t);
        int g = channel((from >> 8) & 255, (to >> 8) & 255, t);
        int b = channel(from & 255, to & 255, t);
        return (r << 16) | (g << 8) | b;
    }

    private static int channel(int from, int to, float t) {
        return MathHelper.func_76125_a(Math.round(from + (to - from) * t), 0, 255);
    }

    private static boolean known(BetaEdge[] list, BetaEdge edge) {
        for (BetaEdge other : list) {
            if (edge.sameRegion(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks every loaded chunk within the render distance plus one around the player that the
     * edge may touch for re-render.
     */
    private static void remesh(Minecraft mc, BetaEdge edge) {
        // One ring beyond the render distance.
        int view = mc.field_71474_y.field_151451_c + 1;
        int playerChunkX = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
        int playerChunkZ = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
        for (int cx = playerChunkX - view; cx <= playerChunkX + view; cx++) {
            for (int cz = playerChunkZ - view; cz <= playerChunkZ + view; cz++) {
                if (mc.field_71441_e.func_72964_e(cx, cz).func_76621_g() || !edge.mayTouchBand(cx, cz)) {
                    continue;
                }
                // Marks the whole column from height 0 to 255.
                mc.field_71438_f.func_147585_a(cx << 4, 0, cz << 4, (cx << 4) + 15, 255, (cz << 4) + 15);
            }
        }
    }
}
