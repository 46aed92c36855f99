// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryCraftResult (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

public class InventoryCraftResult implements IInventory {
    private final ItemStack[] field_70467_a = new ItemStack[1];

    @Override
    public int func_70302_i_() {
        return 1;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return field_70467_a[0];
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        return func_70304_b(slot);
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_70467_a[0];
        field_70467_a[0] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        field_70467_a[0] = stack;
    }

    @Override
    public String func_145825_b() {
        return "Result";
    }
}
