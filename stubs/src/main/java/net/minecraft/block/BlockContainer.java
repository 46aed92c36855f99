// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockContainer (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public abstract class BlockContainer extends Block {
    protected BlockContainer(Material material) {
        super(material);
    }

    public TileEntity func_149915_a(World world, int meta) {
        return null;
    }
}
