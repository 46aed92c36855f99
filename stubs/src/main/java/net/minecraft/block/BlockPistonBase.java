// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockPistonBase (no registry serves it); only what this mod uses.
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

public class BlockPistonBase extends Block {
    private final boolean field_150082_a;

    public BlockPistonBase(boolean sticky) {
        super(Material.field_76233_E);
        this.field_150082_a = sticky;
    }

    private static boolean func_150077_h(World world, int x, int y, int z, int side) {
        return false;
    }

    /**
     * Always false in this stub, so no block counts as pushable, unlike the game's check.
     */
    private static boolean func_150080_a(Block block, World world, int x, int y, int z, boolean pullingAllowed) {
        return false;
    }

    private boolean func_150072_a(World world, int x, int y, int z, int facing) {
        return false;
    }
}
