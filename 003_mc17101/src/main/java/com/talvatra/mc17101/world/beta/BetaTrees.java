package com.talvatra.mc17101.world.beta;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.feature.WorldGenBigTree;
import net.minecraft.world.gen.feature.WorldGenForest;
import net.minecraft.world.gen.feature.WorldGenTrees;

/**
 * Vanilla tree generators that skip a position already holding leaves or
 * wood when placing leaves or logs there.
 */
final class BetaTrees {

    static final class Oak extends WorldGenTrees {
        Oak() { super(false); }
        @Override
        protected void func_150516_a(World world, int x, int y, int z, Block block, int meta) {
            // Every block the generator places comes through here. A leaf or log spot that already
            // holds leaves or wood is left as it is, so overlapping trees keep their blocks.
            if (!alreadyThere(world, x, y, z, block)) super.func_150516_a(world, x, y, z, block, meta);
        }
    }

    /** A birch of regular height. */
    static final class Birch extends WorldGenForest {
        Birch() { super(false, false); }
        @Override
        protected void func_150516_a(World world, int x, int y, int z, Block block, int meta) {
            if (!alreadyThere(world, x, y, z, block)) super.func_150516_a(world, x, y, z, block, meta);
        }
    }

    static final class BigOak extends WorldGenBigTree {
        BigOak() { super(false); }
        @Override
        protected void func_150516_a(World world, int x, int y, int z, Block block, int meta) {
            if (!alreadyThere(world, x, y, z, block)) super.func_150516_a(world, x, y, z, block, meta);
        }
    }

    /** Whether the position already holds leaves or wood, for placing leaves or logs. */
    static boolean alreadyThere(World world, int x, int y, int z, Block block) {
        // Compares by block identity and ignores metadata. Any other block is always placed.
        Block existing = world.func_147439_a(x, y, z);
        if (block == Blocks.field_150362_t)
            return existing.isLeaves(world, x, y, z);
        if (block == Blocks.field_150364_r)
            return existing.isWood(world, x, y, z);
        return false;
    }

    private BetaTrees() {
    }
}
