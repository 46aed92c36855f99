// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.tileentity.TileEntityChestRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.tileentity;

public class TileEntityChestRenderer extends TileEntitySpecialRenderer {
}
