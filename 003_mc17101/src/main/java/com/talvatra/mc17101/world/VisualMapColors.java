/*
 * Gives a map colour override for a block at a metadata value, or null to keep the block's
 * default. A lookup first checks a block-to-colour map that is filled once in the static
 * initialiser; a hit there wins whatever the metadata. Only blocks missing from that map fall
 * through to rules that read the metadata, some of them through the wood, log and stem helpers.
 * Those helpers share three arrays indexed by wood type, where a null slot also means the default
 * is kept.
 */
package com.talvatra.mc17101.world;

import com.talvatra.mc17101.block.ModBlocks;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.init.Blocks;

/**
 * Map colours for blocks, by block and metadata, that replace the block's default map colour.
 */
public final class VisualMapColors {

    /** Plank colours by wood type. */
    private static final MapColor[] WOOD = new MapColor[]{
            null, null, MapColor.field_151658_d, MapColor.field_151664_l, MapColor.field_151676_q, MapColor.field_151650_B};

    /** Log colours by wood type for logs lying on their side. */
    private static final MapColor[] LOG_SIDE = new MapColor[]{
            null, MapColor.field_151650_B, MapColor.field_151677_p, null, MapColor.field_151665_m, MapColor.field_151650_B};

    /** Log colours by wood type for bark-only logs. */
    private static final MapColor[] LOG_BARK = new MapColor[]{
            null, null, MapColor.field_151658_d, MapColor.field_151664_l, MapColor.field_151670_w, MapColor.field_151650_B};

    /**
     * Values of a slab's low three metadata bits that `of` maps to a colour; 0, 3 and 5 get none
     * and keep the default.
     */
    private static final int SLAB_SANDSTONE = 1;
    private static final int SLAB_WOOD = 2;
    private static final int SLAB_BRICK = 4;
    private static final int SLAB_NETHER_BRICK = 6;
    private static final int SLAB_QUARTZ = 7;
    /**
     * Mask for bits 2 and 3 of log metadata: 0 means upright and 12 bark-only, and the remaining
     * values 4 and 8 both take the sideways colour in `log`.
     */
    private static final int LOG_AXIS_BITS = 12;
    private static final int LOG_UPRIGHT = 0;
    private static final int LOG_BARK_ONLY = 12;
    /**
     * Whole metadata values of the two mushroom blocks that `stem` treats as stem faces, compared
     * exactly.
     */
    private static final int MUSHROOM_STEM = 10;
    private static final int MUSHROOM_ALL_STEM = 15;
    /**
     * Compared against the whole metadata, never masked.
     */
    private static final int SEAMLESS_SANDSTONE = 1;
    private static final int RED_SAND = 1;

    /**
     * Keyed by reference identity. Only `put` writes to it, and only from the static block, so it
     * does not change after class initialisation.
     */
    private static final Map<Block, MapColor> BY_BLOCK = new IdentityHashMap<Block, MapColor>();

    static {
        // Each block here gets one colour for every metadata value, since `of` returns a map hit
        // before any metadata rule runs.
        put(Blocks.field_150351_n, MapColor.field_151665_m);
        put(Blocks.field_150322_A, MapColor.field_151658_d);
        put(Blocks.field_150372_bz, MapColor.field_151658_d);
        put(Blocks.field_150385_bj, MapColor.field_151655_K);
        put(Blocks.field_150386_bk, MapColor.field_151655_K);
        put(Blocks.field_150387_bl, MapColor.field_151655_K);
        put(Blocks.field_150449_bY, MapColor.field_151655_K);
        put(Blocks.field_150425_aM, MapColor.field_151650_B);
        put(Blocks.field_150388_bm, MapColor.field_151645_D);
        put(Blocks.field_150336_V, MapColor.field_151645_D);
        put(Blocks.field_150389_bf, MapColor.field_151645_D);
        put(Blocks.field_150407_cf, MapColor.field_151673_t);
        put(Blocks.field_150391_bh, MapColor.field_151678_z);
        put(Blocks.field_150423_aK, MapColor.field_151676_q);
        put(Blocks.field_150428_aP, MapColor.field_151676_q);
        put(Blocks.field_150440_ba, MapColor.field_151672_u);
        put(Blocks.field_150381_bn, MapColor.field_151645_D);
        put(Blocks.field_150360_v, MapColor.field_151673_t);
        put(Blocks.field_150330_I, MapColor.field_151663_o);
        put(Blocks.field_150338_P, MapColor.field_151650_B);
        put(Blocks.field_150337_Q, MapColor.field_151645_D);
        put(Blocks.field_150445_bS, MapColor.field_151647_F);
        put(Blocks.field_150383_bp, MapColor.field_151665_m);
        put(Blocks.field_150438_bZ, MapColor.field_151665_m);
        put(Blocks.field_150461_bJ, MapColor.field_151648_G);
        put(Blocks.field_150377_bs, MapColor.field_151658_d);

        // These four reuse WOOD slots 2 to 5, none of them null; WOOD[SLAB_WOOD] is simply index
        // 2.
        put(Blocks.field_150487_bG, WOOD[SLAB_WOOD]);
        put(Blocks.field_150481_bH, WOOD[3]);
        put(Blocks.field_150400_ck, WOOD[4]);
        put(Blocks.field_150401_cl, WOOD[5]);

        // This mod's own blocks.
        put(ModBlocks.NETHER_FENCE_GATE, MapColor.field_151655_K);
        put(ModBlocks.CRACKED_NETHER_BRICKS, MapColor.field_151655_K);
        put(ModBlocks.INVERTED_DAYLIGHT_DETECTOR, MapColor.field_151665_m);
        put(ModBlocks.CYAN_FLOWER, MapColor.field_151679_y);
        put(ModBlocks.CHARCOAL_BLOCK, MapColor.field_151646_E);
        put(ModBlocks.OBSIDIAN_PRESSURE_PLATE, MapColor.field_151654_J);
        put(ModBlocks.ENDERMAN_HEAD, MapColor.field_151660_b);
        put(ModBlocks.DYED_CAULDRON, MapColor.field_151665_m);
        put(ModBlocks.CARVED_MELON, MapColor.field_151672_u);
    }

    private VisualMapColors() {
    }

    /**
     * Skips a null block, because IdentityHashMap accepts null keys and a null entry would make
     * of(null, meta) return a colour.
     */
    private static void put(Block block, MapColor colour) {
        if (block != null) {
            BY_BLOCK.put(block, colour);
        }
    }

    /**
     * The map colour to draw this block at this metadata with, or null to take the default.
     */
    public static MapColor of(Block block, int meta) {
        MapColor fixed = BY_BLOCK.get(block);
        if (fixed != null) {
            return fixed;
        }

        // Only the low three bits pick the material, so meta 9 gives 9 & 7 = 1 and the
        // SLAB_SANDSTONE colour, the same as meta 1.
        if (block == Blocks.field_150333_U || block == Blocks.field_150334_T) {
            switch (meta & 7) {
                case SLAB_SANDSTONE: return MapColor.field_151658_d;
                case SLAB_WOOD: return MapColor.field_151663_o;
                case SLAB_BRICK: return MapColor.field_151645_D;
                case SLAB_NETHER_BRICK: return MapColor.field_151655_K;
                case SLAB_QUARTZ: return MapColor.field_151677_p;
                default: return null;
            }
        }

        if (block == Blocks.field_150344_f) {
            // The whole metadata is the wood type: 0, 1 and anything from 6 up return null.
            return wood(meta);
        }

        if (block == Blocks.field_150376_bx || block == Blocks.field_150373_bw) {
            // Masking with 7 drops the top bit, so meta 11 reads as type 3 and gets WOOD[3].
            return wood(meta & 7);
        }

        if (block == Blocks.field_150364_r) {
            // The type comes from bits 0 and 1 and the axis from bits 2 and 3: meta 6 gives type 2
            // with axis 4, so LOG_SIDE[2].
            return log(meta & 3, meta);
        }

        if (block == Blocks.field_150363_s) {
            // This block's types continue from 4. Meta 1 gives type 5, while meta 2 or 3 gives 6
            // or 7, which `log` rejects as past the end of the tables.
            return log(4 + (meta & 3), meta);
        }

        // Colour comes straight from the metadata.
        if (block == Blocks.field_150404_cg || block == Blocks.field_150399_cn) {
            return MapColor.func_151644_a(meta);
        }

        if (block == Blocks.field_150354_m) {
            // Only meta exactly 1 is overridden; every other value keeps the default.
            return meta == RED_SAND ? MapColor.field_151676_q : null;
        }

        if (block == Blocks.field_150420_aW) {
            // These two rules never return null: the two stem values share one colour and any
            // other metadata gets the block's own colour.
            return stem(meta) ? MapColor.field_151659_e : MapColor.field_151664_l;
        }
        if (block == Blocks.field_150419_aX) {
            return stem(meta) ? MapColor.field_151659_e : MapColor.field_151645_D;
        }

        // Matched only on the exact metadata 1.
        if (block == ModBlocks.SEAMLESS_BLOCK && meta == SEAMLESS_SANDSTONE) {
            return MapColor.field_151658_d;
        }

        return null;
    }

    private static MapColor wood(int type) {
        // Bounds-checks before indexing; the in-range slots 0 and 1 are null as well.
        return type < 0 || type >= WOOD.length ? null : WOOD[type];
    }

    private static MapColor log(int type, int meta) {
        // Checks only the upper bound, which covers both callers because each passes a masked,
        // non-negative type. WOOD, LOG_SIDE and LOG_BARK all have six slots.
        if (type >= WOOD.length) {
            return null;
        }
        // Example: meta 13 on the first log gives type 1 and axis 12, so LOG_BARK[1], which is
        // null.
        switch (meta & LOG_AXIS_BITS) {
            case LOG_BARK_ONLY: return LOG_BARK[type];
            case LOG_UPRIGHT: return WOOD[type];
            default: return LOG_SIDE[type];
        }
    }

    private static boolean stem(int meta) {
        return meta == MUSHROOM_STEM || meta == MUSHROOM_ALL_STEM;
    }
}
