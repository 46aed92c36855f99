// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockSilverfish (no registry serves it); only what this mod uses.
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

public class BlockSilverfish extends Block {
    public BlockSilverfish() {
        super(Material.field_151571_B);
    }

    /**
     * Empty here; the game spawns a silverfish on the server instead.
     */
    public void func_149690_a(World world, int x, int y, int z, int meta, float chance, int fortune) {
    }
}
