// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityNote (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.world.World;

public class TileEntityNote extends TileEntity {
    public byte field_145879_a;

    public void func_145878_a(World world, int x, int y, int z) {
    }
}
