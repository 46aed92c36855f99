// Stand-in for Minecraft 1.7.10: net.minecraft.util.Direction (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class Direction {
    /** The direction (0 south, 1 west, 2 north, 3 east) of each block side; -1 for down and up. */
    public static final int[] field_71579_d = {-1, -1, 2, 0, 1, 3};
}
