// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityItemFrame (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityHanging;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityItemFrame extends EntityHanging {
    private ItemStack displayed;
    private int rotation;

    public EntityItemFrame(World world) {
        super(world);
    }

    public EntityItemFrame(World world, int x, int y, int z, int direction) {
        super(world, x, y, z, direction);
    }

    public ItemStack func_82335_i() {
        return displayed;
    }

    public void func_82334_a(ItemStack stack) {
        this.displayed = stack;
    }

    public int func_82333_j() {
        return rotation;
    }

    /**
     * Stores any value; the game keeps the rotation modulo 4.
     */
    public void func_82336_g(int rotation) {
        this.rotation = rotation;
    }
}
