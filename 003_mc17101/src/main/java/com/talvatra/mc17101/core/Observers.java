package com.talvatra.mc17101.core;

import com.talvatra.mc17101.block.BlockObserver;
import com.talvatra.mc17101.block.ModBlocks;

import net.minecraft.block.Block;
import net.minecraft.util.Facing;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/** Starts {@link BlockObserver}s whose front faces a changed block, by scheduling a block
 *  update on them. */
public final class Observers {

    private Observers() {}

    // nesting depth of quietly(); while above zero, changes start no observer
    private static int quiet;

    /** Runs {@code change} with every notify (→ {@link #changed}) suppressed. */
    public static void quietly(Runnable change) {
        // This is a counter, not a flag, so nested quietly calls keep suppression until the
        // outermost one ends. The finally block restores it even when change throws.
        quiet++;
        try { change.run(); } finally { quiet--; }
    }

    /** {@code neighbourX/Y/Z} changed: any adjacent {@link BlockObserver} whose front faces
     *  it is started. Neighbours in the same chunk are read from that chunk directly;
     *  neighbours in unloaded chunks are skipped. */
    public static void changed(World world, int neighbourX, int neighbourY, int neighbourZ) {
        if (quiet > 0 || world.field_72995_K || ModBlocks.OBSERVER == null) return;
        Chunk neighbourChunk = null;
        // The arithmetic shift floors for negatives: -1 >> 4 is -1, the same chunk as -16.
        int originChunkX = neighbourX >> 4, originChunkZ = neighbourZ >> 4;
        for (int dir = 0; dir < 6; dir++) {
            int ox = neighbourX + Facing.field_71586_b[dir];
            int oy = neighbourY + Facing.field_71587_c[dir];
            int oz = neighbourZ + Facing.field_71585_d[dir];
            // Positions outside heights 0..255 are skipped.
            if (oy < 0 || oy > 255) continue;
            Block block;
            if ((ox >> 4) == originChunkX && (oz >> 4) == originChunkZ) {
                // Fetched at most once, and only if some neighbour shares the changed block's
                // chunk.
                if (neighbourChunk == null) neighbourChunk = world.func_72964_e(originChunkX, originChunkZ);
                // & 15 gives the in-chunk coordinate for negatives too: -1 & 15 is 15.
                block = neighbourChunk.func_150810_a(ox & 15, oy, oz & 15);
            } else {
                // The loaded check comes before any world read for that neighbour.
                if (!world.func_72863_F().func_73149_a(ox >> 4, oz >> 4)) continue;
                block = world.func_147439_a(ox, oy, oz);
            }
            if (block != ModBlocks.OBSERVER) continue;
            int meta = world.func_72805_g(ox, oy, oz);
            // its front must face the changed block
            if (BlockObserver.facing(meta) != Facing.field_71588_a[dir]) continue;
            start(world, ox, oy, oz, meta);
        }
    }

    /** Starts the observer at (x, y, z), if there is one. */
    public static void landed(World world, int x, int y, int z) {
        if (world.field_72995_K || world.func_147439_a(x, y, z) != ModBlocks.OBSERVER) return;
        start(world, x, y, z, world.func_72805_g(x, y, z));
    }

    /** Schedules the observer's update in 2 ticks, unless its meta has the 8 bit set. */
    private static void start(World world, int x, int y, int z, int meta) {
        // The 8 bit alone decides this. The whole meta is otherwise unused here.
        if ((meta & 8) != 0) return;
        world.func_147464_a(x, y, z, ModBlocks.OBSERVER, 2);
    }
}
