// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryLargeChest (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** Two chest inventories seen as one. */
public class InventoryLargeChest implements IInventory {
    private String field_70479_a;
    private IInventory field_70477_b;
    private IInventory field_70478_c;

    public InventoryLargeChest(String name, IInventory upper, IInventory lower) {
        this.field_70479_a = name;
        this.field_70477_b = upper == null ? lower : upper;
        this.field_70478_c = lower == null ? upper : lower;
    }

    /**
     * Taking part of a stack and emptying a slot on close are not overridden, so both return the
     * interface's null; Minecraft passes each to the matching half.
     */
    @Override
    public int func_70302_i_() {
        return field_70477_b.func_70302_i_() + field_70478_c.func_70302_i_();
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        int upper = field_70477_b.func_70302_i_();
        return slot >= upper ? field_70478_c.func_70301_a(slot - upper) : field_70477_b.func_70301_a(slot);
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        int upper = field_70477_b.func_70302_i_();
        if (slot >= upper) field_70478_c.func_70299_a(slot - upper, stack);
        else field_70477_b.func_70299_a(slot, stack);
    }

    @Override
    public String func_145825_b() {
        return field_70479_a;
    }
}
