// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockChest (no registry serves it); only what this mod uses.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.IRegistry;
import net.minecraft.util.RegistryDefaulted;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.IShearable;

public class BlockChest extends BlockContainer {
    public final int field_149956_a;

    public BlockChest(int type) {
        super(Material.field_151575_d);
        this.field_149956_a = type;
    }

    /**
     * Returns just this tile; the game's class also merges an adjoining chest and gives null when
     * the lid is blocked.
     */
    public IInventory func_149951_m(World world, int x, int y, int z) {
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof IInventory ? (IInventory) tile : null;
    }

    public TileEntity func_149915_a(World world, int meta) {
        return new TileEntityChest();
    }
}
