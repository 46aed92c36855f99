// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockJukebox (no registry serves it); only what this mod uses.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class BlockJukebox extends BlockContainer {
    public static class TileEntityJukebox extends TileEntity {
        private ItemStack record;

        public ItemStack func_145856_a() {
            return record;
        }
    }

    public BlockJukebox() {
        super(Material.field_151575_d);
    }

    public void func_149925_e(World world, int x, int y, int z) {
    }

    /**
     * Null here, unlike the game, which gives a new TileEntityJukebox.
     */
    public TileEntity func_149915_a(World world, int meta) {
        return null;
    }
}
