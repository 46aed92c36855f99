// Stand-in for Minecraft Forge: net.minecraftforge.common.util.ForgeDirection (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

/** The six block faces in side-number order (0 down .. 5 east), then UNKNOWN. */
public enum ForgeDirection {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0), UNKNOWN(0, 0, 0);

    public final int offsetX;
    public final int offsetY;
    public final int offsetZ;

    ForgeDirection(int x, int y, int z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    /** The face for a side number, UNKNOWN when out of range. */
    public static ForgeDirection getOrientation(int id) {
        return id >= 0 && id < 6 ? values()[id] : UNKNOWN;
    }
}
