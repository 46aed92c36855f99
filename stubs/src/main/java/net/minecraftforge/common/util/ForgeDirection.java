// Stand-in for Minecraft Forge: net.minecraftforge.common.util.ForgeDirection (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

/** The six block faces in side-number order (0 down .. 5 east), then UNKNOWN. */
public enum ForgeDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST, UNKNOWN;

    /** The face for a side number, UNKNOWN when out of range. */
    public static ForgeDirection getOrientation(int id) {
        return id >= 0 && id < 6 ? values()[id] : UNKNOWN;
    }
}
