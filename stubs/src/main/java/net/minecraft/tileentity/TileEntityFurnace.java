// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityFurnace (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

public class TileEntityFurnace extends TileEntity {
}
