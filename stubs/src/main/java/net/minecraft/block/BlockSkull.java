// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockSkull (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.world.World;

public class BlockSkull extends BlockContainer {
    public BlockSkull() {
        super(Material.field_151594_q);
    }

    public void func_149965_a(World world, int x, int y, int z, TileEntitySkull skull) {
    }
}
