// Stand-in for Minecraft Forge: net.minecraftforge.common.DimensionManager (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public class DimensionManager {
}
