package com.talvatra.mc17101.world;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;

/**
 * Turns a column's top block into water where it sits exactly at the pool level,
 * with a lily pad on top where the noise is low.
 */
public final class SwampPools {

    /** The y level the pools sit at. */
    public static final int POOL_Y = 62;

    /** Noise values below this get a lily pad on the pool. */
    public static final double LILY_BELOW = 0.12;

    private SwampPools() {}

    public static void lay(Block[] blocks, byte[] metas, int x, int z, double noise) {
        // A noise value of zero or below leaves the column untouched.
        if (noise <= 0.0) return;
        // The array holds 256 columns of height blocks each.
        int height = blocks.length / 256;
        // The lily pad at y 63 needs height above 63.
        if (height <= 63) return;

        // Index = (z * 16 + x) * height + y. For x = 3, z = 2 and height 128, base = 35 * 128 =
        // 4480.
        int base = ((z & 0xf) * 16 + (x & 0xf)) * height;
        // Only the topmost non-air block of the column is considered.
        for (int y = height - 1; y >= 0; y--) {
            Block block = blocks[base + y];
            if (block == null || block.func_149688_o() == Material.field_151579_a) continue;

            // A column changes only when its topmost non-air block is at exactly y 62 and is not
            // already water.
            if (y == POOL_Y && block != Blocks.field_150355_j) {
                blocks[base + y] = Blocks.field_150355_j;
                // Metadata is reset only when the array runs parallel to blocks.
                if (metas != null && metas.length == blocks.length) {
                    metas[base + y] = 0;
                }
                if (noise < LILY_BELOW) {
                    blocks[base + y + 1] = Blocks.field_150392_bi;
                }
            }
            // The scan ends at the first non-air block, whether or not it changed.
            return;
        }
    }
}
