// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockLeaves (no registry serves it); only what this mod uses.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.IRegistry;
import net.minecraft.util.RegistryDefaulted;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.IShearable;

public abstract class BlockLeaves extends BlockLeavesBase implements IShearable {
    public BlockLeaves() {
        super(Material.field_151584_j, false);
    }

    public void func_150122_b(boolean fancy) {
    }

    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
    }

    public boolean isShearable(ItemStack item, IBlockAccess world, int x, int y, int z) {
        return true;
    }

    /**
     * Empty list here; the game returns one stack of this leaf block with its metadata masked by
     * 3.
     */
    public ArrayList<ItemStack> onSheared(ItemStack item, IBlockAccess world, int x, int y, int z, int fortune) {
        return new ArrayList<ItemStack>();
    }
}
