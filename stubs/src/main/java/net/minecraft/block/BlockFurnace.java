// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockFurnace (no registry serves it); only what this mod uses.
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

public class BlockFurnace extends BlockContainer {
    private static boolean field_149934_M;

    public BlockFurnace(boolean lit) {
        super(Material.field_151576_e);
    }

    /**
     * Empty here; the game swaps lit and unlit furnace blocks.
     */
    public static void func_149931_a(boolean lit, World world, int x, int y, int z) {
    }

    /**
     * Null here; the game gives a new TileEntityFurnace.
     */
    public TileEntity func_149915_a(World world, int meta) {
        return null;
    }
}
