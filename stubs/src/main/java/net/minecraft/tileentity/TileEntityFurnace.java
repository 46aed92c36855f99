// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityFurnace (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityFurnace extends TileEntity implements IInventory {
    private ItemStack[] field_145957_n = new ItemStack[3];
    public int field_145956_a;

    /**
     * Gives 0 burn time for every item; Minecraft returns each fuel's burn time.
     */
    public static int func_145952_a(ItemStack stack) {
        return 0;
    }

    public boolean func_145950_i() {
        return field_145956_a > 0;
    }

    /**
     * Always false, and the next method smelts nothing; Minecraft tests for and performs the
     * smelting in these two methods.
     */
    private boolean func_145948_k() {
        return false;
    }

    public void func_145949_j() {
    }

    public int func_70302_i_() {
        return field_145957_n.length;
    }

    public ItemStack func_70301_a(int slot) {
        return field_145957_n[slot];
    }

    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = field_145957_n[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= count) {
            field_145957_n[slot] = null;
            return stack;
        }
        return stack.func_77979_a(count);
    }

    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_145957_n[slot];
        field_145957_n[slot] = null;
        return stack;
    }

    public void func_70299_a(int slot, ItemStack stack) {
        field_145957_n[slot] = stack;
    }

    public String func_145825_b() {
        return "container.furnace";
    }

    public boolean func_145818_k_() {
        return false;
    }

    public int func_70297_j_() {
        return 64;
    }

    public boolean func_70300_a(EntityPlayer player) {
        return true;
    }

    public void func_70295_k_() {
    }

    public void func_70305_f() {
    }

    public boolean func_94041_b(int slot, ItemStack stack) {
        return true;
    }
}
