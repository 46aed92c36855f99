// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockRailBase (no registry serves it); only what this mod uses.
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

public abstract class BlockRailBase extends Block {
    protected BlockRailBase(boolean powered) {
        super(Material.field_151594_q);
    }

    public static boolean func_150049_b_(World world, int x, int y, int z) {
        return world.func_147439_a(x, y, z) instanceof BlockRailBase;
    }

    public int getBasicRailMetadata(IBlockAccess world, net.minecraft.entity.item.EntityMinecart cart, int x, int y, int z) {
        return world.func_72805_g(x, y, z);
    }

    /**
     * Always false here since the constructor drops powered; the game returns that flag.
     */
    public boolean func_150050_e() {
        return false;
    }
}
