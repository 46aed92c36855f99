// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityBrewingStand (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityBrewingStand extends TileEntity implements IInventory {
    private ItemStack[] field_145945_j = new ItemStack[4];
    private int field_145946_k;

    public int func_145935_i() {
        return field_145946_k;
    }

    /**
     * Always false in this stub; Minecraft checks the ingredient slot and the potion slots before
     * it allows a brew.
     */
    private boolean func_145934_k() {
        return false;
    }

    /**
     * Returns the potion data unchanged; Minecraft computes the brewed result from the ingredient.
     */
    private int func_145936_c(int potionMeta, ItemStack ingredient) {
        return potionMeta;
    }

    public int func_70302_i_() {
        return field_145945_j.length;
    }

    public ItemStack func_70301_a(int slot) {
        return field_145945_j[slot];
    }

    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = field_145945_j[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= count) {
            field_145945_j[slot] = null;
            return stack;
        }
        return stack.func_77979_a(count);
    }

    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_145945_j[slot];
        field_145945_j[slot] = null;
        return stack;
    }

    public void func_70299_a(int slot, ItemStack stack) {
        field_145945_j[slot] = stack;
    }

    public String func_145825_b() {
        return "container.brewing";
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
