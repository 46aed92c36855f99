package com.talvatra.mc17101.client.render;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.IBlockAccess;

/**
 * Remembers, per thread, which block is being drawn so that leaf variants 1
 * and 2 can be answered with the leaf block's own colour multiplier.
 */
@SideOnly(Side.CLIENT)
public final class LeafTintFix {

    /**
     * One record per thread, so drawing on one thread never overwrites another thread's block.
     */
    private static final ThreadLocal<Drawing> DRAWING = ThreadLocal.withInitial(Drawing::new);

    private LeafTintFix() {
    }

    /** The block currently being drawn on this thread. */
    private static final class Drawing {
        IBlockAccess world;
        Block block;
        int x;
        int y;
        int z;
    }

    /** Records the block about to be drawn. */
    public static void drawing(IBlockAccess w, Block b, int x, int y, int z) {
        Drawing d = DRAWING.get();
        d.world = w;
        d.block = b;
        d.x = x;
        d.y = y;
        d.z = z;
    }

    /**
     * The leaf block's own colour multiplier when these coordinates are the
     * leaf being drawn and its variant is 1 or 2, {@code -1} otherwise.
     */
    public static int ownTint(int x, int y, int z) {
        Drawing d = DRAWING.get();
        // Answers only for the exact block last recorded on this thread, and -1 for anything else.
        // world stays null until drawing runs on this thread.
        if (d.block != Blocks.field_150362_t || d.world == null || d.x != x || d.y != y || d.z != z) {
            return -1;
        }
        // The low two metadata bits select the variant, and the higher bits are masked off.
        int kind = d.world.func_72805_g(d.x, d.y, d.z) & 3;
        if (kind != 1 && kind != 2) {
            return -1;
        }
        return d.block.func_149720_d(d.world, d.x, d.y, d.z);
    }
}
