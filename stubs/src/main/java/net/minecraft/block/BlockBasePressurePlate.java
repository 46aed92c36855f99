// Stand-in for Minecraft 1.7.10: net.minecraft.block.BlockBasePressurePlate (no registry serves it); only what this mod uses.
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

public abstract class BlockBasePressurePlate extends Block {
    protected BlockBasePressurePlate(String texture, Material material) {
        super(material);
        func_149658_d(texture);
    }

    /** The box on the plate where entities press it. */
    protected AxisAlignedBB func_150061_a(int x, int y, int z) {
        return AxisAlignedBB.func_72330_a(x + 0.125, y, z + 0.125, x + 0.875, y + 0.25, z + 0.875);
    }

    /**
     * Returns 0 for every position in this stub, while the game's class leaves this method
     * abstract for each plate to compute.
     */
    protected int func_150065_e(World world, int x, int y, int z) {
        return 0;
    }
}
