package com.talvatra.mc17101.core;

import java.lang.ref.WeakReference;

import net.minecraft.world.World;

/*
 * Remembers one block position in one world for the current world tick, so that code
 * running later in the same tick can tell whether that block was flagged. A mark
 * expires by itself once the world's tick changes, or when it is consumed. The world
 * is held through a weak reference.
 */
public final class BlockBreakMarker {

    /**
     * Shared single-slot instances: a second mark on the same instance replaces the first, even
     * within one tick.
     */
    public static final BlockBreakMarker SHEARED = new BlockBreakMarker();
    public static final BlockBreakMarker SILVERFISH = new BlockBreakMarker();

    private WeakReference<World> markedWorld = new WeakReference<World>(null);
    private int x, y, z;
    /**
     * Long.MIN_VALUE stands for "unmarked"; consume resets to it as well.
     */
    private long tick = Long.MIN_VALUE;

    private BlockBreakMarker() {
    }

    /** Records a new mark for the world's current tick, replacing any previous mark on this instance. */
    public void mark(World world, int x, int y, int z) {
        this.markedWorld = new WeakReference<World>(world);
        this.x = x;
        this.y = y;
        this.z = z;
        this.tick = world.func_82737_E();
    }

    /** Whether this mark was set in {@code world} on the world's current tick and names exactly this block. */
    public boolean isMarked(World world, int x, int y, int z) {
        // World is compared by reference. world must be non-null because its tick is read. A
        // collected world reads as null and never matches a live world.
        return markedWorld.get() == world && tick == world.func_82737_E()
                && this.x == x && this.y == y && this.z == z;
    }

    /** {@link #isMarked}, but also clears the mark – read once, then done with it. */
    public boolean consume(World world, int x, int y, int z) {
        boolean hit = isMarked(world, x, y, z);
        if (hit) {
            // Both parts are reset, so a second consume in the same tick returns false.
            this.tick = Long.MIN_VALUE;
            markedWorld.clear();
        }
        return hit;
    }
}
