// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntitySheep (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import java.util.ArrayList;

import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IShearable;

public class EntitySheep extends EntityAnimal implements IShearable {
    public static final float[][] field_70898_d = new float[16][3];
    private int fleeceColor;

    public EntitySheep(World world) {
        super(world);
    }

    public int func_70896_n() {
        return fleeceColor;
    }

    public void func_70891_b(int color) {
        this.fleeceColor = color;
    }

    /**
     * Always false in this stub; Minecraft's sheep is shearable when it is an unsheared adult.
     */
    public boolean isShearable(ItemStack item, IBlockAccess world, int x, int y, int z) {
        return false;
    }

    public ArrayList<ItemStack> onSheared(ItemStack item, IBlockAccess world, int x, int y, int z, int fortune) {
        return new ArrayList<ItemStack>();
    }
}
