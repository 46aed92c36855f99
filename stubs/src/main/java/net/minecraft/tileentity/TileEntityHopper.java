// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityHopper (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

public class TileEntityHopper extends TileEntity implements IHopper {
}
