// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityMobSpawner (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

public class TileEntityMobSpawner extends TileEntity {
}
