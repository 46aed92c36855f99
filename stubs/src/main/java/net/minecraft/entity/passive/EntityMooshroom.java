// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityMooshroom (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import java.util.ArrayList;

import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IShearable;

public class EntityMooshroom extends EntityCow implements IShearable {
    public EntityMooshroom(World world) {
        super(world);
    }

    /**
     * Always false in this stub; Minecraft's mooshroom can be sheared once adult.
     */
    public boolean isShearable(ItemStack item, IBlockAccess world, int x, int y, int z) {
        return false;
    }

    public ArrayList<ItemStack> onSheared(ItemStack item, IBlockAccess world, int x, int y, int z, int fortune) {
        return new ArrayList<ItemStack>();
    }
}
