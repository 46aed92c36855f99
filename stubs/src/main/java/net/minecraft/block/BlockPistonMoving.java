// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockPistonMoving (no registry serves it); only what this mod uses.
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

public class BlockPistonMoving extends BlockContainer {
    public BlockPistonMoving() {
        super(Material.field_76233_E);
    }

    public static TileEntity func_149962_a(Block block, int meta, int side, boolean extending, boolean renderHead) {
        return new net.minecraft.tileentity.TileEntityPiston(block, meta, side, extending, renderHead);
    }

    public TileEntity func_149915_a(World world, int meta) {
        return null;
    }
}
