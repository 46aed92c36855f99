// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.tileentity.TileEntityBeaconRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

public class TileEntityBeaconRenderer extends TileEntitySpecialRenderer {
    private static ResourceLocation field_147523_b;

    public void func_147500_a(TileEntity tile, double x, double y, double z, float partialTicks) {}
}
