// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockBed (no registry serves it); only what this mod uses.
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

/**
 * Static helpers read metadata bits: meta 11 yields 3 (low two bits) and true (bit 8 set).
 */
public class BlockBed extends Block {
    public BlockBed() {
        super(Material.field_151580_n);
    }

    public static int func_149895_l(int meta) {
        return meta & 3;
    }

    public static boolean func_149975_b(int meta) {
        return (meta & 8) != 0;
    }
}
