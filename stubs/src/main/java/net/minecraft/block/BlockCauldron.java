// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockCauldron (no registry serves it); only what this mod uses.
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

public class BlockCauldron extends Block {
    public BlockCauldron() {
        super(Material.field_151573_f);
    }

    /**
     * No clamp here, unlike the game, which first limits meta to 0..3; meta 2 gives (6+6)/16 =
     * 0.75.
     */
    public static float func_150025_c(int meta) {
        return (6.0F + 3.0F * meta) / 16.0F;
    }

    public static IIcon func_150026_e(String name) {
        return null;
    }

    public void func_150024_a(World world, int x, int y, int z, int level) {
        world.func_72921_c(x, y, z, level, 2);
    }
}
