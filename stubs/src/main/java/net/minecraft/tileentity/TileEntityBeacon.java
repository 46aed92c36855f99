// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityBeacon (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.inventory.IInventory;

public class TileEntityBeacon extends TileEntity implements IInventory {
}
