// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockPistonMoving (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.tileentity.TileEntity;

public class BlockPistonMoving extends BlockContainer {
    public BlockPistonMoving() {
        super(Material.field_76233_E);
    }

    public static TileEntity func_149962_a(Block block, int meta, int side, boolean extending, boolean renderHead) {
        return new net.minecraft.tileentity.TileEntityPiston(block, meta, side, extending, renderHead);
    }
}
