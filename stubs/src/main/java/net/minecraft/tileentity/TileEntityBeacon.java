// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityBeacon (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

public class TileEntityBeacon extends TileEntity implements IInventory {
    private boolean field_146015_k;
    private final ItemStack[] slots = new ItemStack[1];

    public int func_70302_i_() {
        return slots.length;
    }

    public ItemStack func_70301_a(int slot) {
        return slots[slot];
    }

    public ItemStack func_70298_a(int slot, int count) {
        ItemStack stack = slots[slot];
        if (stack == null) {
            return null;
        }
        if (stack.field_77994_a <= count) {
            slots[slot] = null;
            return stack;
        }
        return stack.func_77979_a(count);
    }

    public ItemStack func_70304_b(int slot) {
        ItemStack stack = slots[slot];
        slots[slot] = null;
        return stack;
    }

    public void func_70299_a(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public String func_145825_b() {
        return "container.beacon";
    }

    public boolean func_145818_k_() {
        return false;
    }

    /**
     * Allows 64; the game's beacon slot takes only one item.
     */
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

    /**
     * Takes any stack, where the game accepts only emeralds, diamonds and gold or iron ingots.
     */
    public boolean func_94041_b(int slot, ItemStack stack) {
        return true;
    }
}
