// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityNote (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityNote extends TileEntity {
    public byte field_145879_a;
    public boolean field_145880_i;

    public void func_145878_a(World world, int x, int y, int z) {
    }
}
