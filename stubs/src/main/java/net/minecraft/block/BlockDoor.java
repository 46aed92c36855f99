// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockDoor (no registry serves it); only what this mod uses.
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

public class BlockDoor extends Block {
    public BlockDoor(Material material) {
        super(material);
    }

    public boolean func_149742_c(World world, int x, int y, int z) {
        return true;
    }

    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {
    }

    public int func_149656_h() {
        return 1;
    }

    /**
     * Always false here; the game's door reads its open bit from metadata.
     */
    public boolean func_150015_f(IBlockAccess world, int x, int y, int z) {
        return false;
    }

    /**
     * Does nothing here; the game's door sets its open state.
     */
    public void func_150014_a(World world, int x, int y, int z, boolean open) {
    }
}
