// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.tileentity.TileEntityChestRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntity;

public class TileEntityChestRenderer extends TileEntitySpecialRenderer {
    public void func_147500_a(TileEntity tile, double x, double y, double z, float partialTicks) {}
}
