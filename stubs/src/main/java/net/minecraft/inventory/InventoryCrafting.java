// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryCrafting (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** The crafting grid; a change tells the container. */
public class InventoryCrafting implements IInventory {
    private final ItemStack[] field_70466_a;
    private final int field_70464_b;
    private final Container field_70465_c;

    public InventoryCrafting(Container container, int width, int height) {
        this.field_70466_a = new ItemStack[width * height];
        this.field_70464_b = width;
        this.field_70465_c = container;
    }

    @Override
    public int func_70302_i_() {
        return field_70466_a.length;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= field_70466_a.length ? null : field_70466_a[slot];
    }

    public ItemStack func_70463_b(int row, int column) {
        return row >= 0 && row < field_70464_b ? func_70301_a(row + column * field_70464_b) : null;
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = field_70466_a[slot];
        if (stack == null) return null;
        ItemStack taken;
        if (stack.field_77994_a <= amount) {
            taken = stack;
            field_70466_a[slot] = null;
        } else {
            taken = stack.func_77979_a(amount);
            if (stack.field_77994_a == 0) field_70466_a[slot] = null;
        }
        field_70465_c.func_75130_a(this);
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_70466_a[slot];
        field_70466_a[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        field_70466_a[slot] = stack;
        field_70465_c.func_75130_a(this);
    }

    @Override
    public String func_145825_b() {
        return "container.crafting";
    }
}
