// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityFlowerPot (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

public class TileEntityFlowerPot extends TileEntity {
}
