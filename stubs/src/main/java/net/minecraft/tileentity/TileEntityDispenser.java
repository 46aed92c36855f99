// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityDispenser (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityDispenser extends TileEntity implements IInventory {
    private ItemStack[] field_146022_i = new ItemStack[9];

    public int func_70302_i_() {
        return field_146022_i.length;
    }

    public ItemStack func_70301_a(int slot) {
        return field_146022_i[slot];
    }

    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = field_146022_i[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= count) {
            field_146022_i[slot] = null;
            return stack;
        }
        return stack.func_77979_a(count);
    }

    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_146022_i[slot];
        field_146022_i[slot] = null;
        return stack;
    }

    public void func_70299_a(int slot, ItemStack stack) {
        field_146022_i[slot] = stack;
    }

    public String func_145825_b() {
        return "container.dispenser";
    }

    /**
     * Always false; Minecraft returns true once a custom name has been set.
     */
    public boolean func_145818_k_() {
        return false;
    }

    public int func_70297_j_() {
        return 64;
    }

    /**
     * Always true; Minecraft requires the player to be within eight blocks and the dispenser to
     * still be in place.
     */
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
