// Stand-in for Minecraft Forge: net.minecraftforge.common.util.ForgeDirection (no registry serves it); only what this mod uses.
package net.minecraftforge.common.util;

public enum ForgeDirection {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;
}
