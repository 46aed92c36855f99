// Stand-in for Minecraft 1.7.10: net.minecraft.inventory.InventoryBasic (no registry serves it); only what this mod uses.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** A plain array of slots. */
public class InventoryBasic implements IInventory {
    private String field_70483_a;
    private final int field_70481_b;
    private final ItemStack[] field_70482_c;

    /**
     * The customName flag is dropped, so the inherited custom-name check returns false;
     * Minecraft's InventoryBasic returns this flag.
     */
    public InventoryBasic(String name, boolean customName, int size) {
        this.field_70483_a = name;
        this.field_70481_b = size;
        this.field_70482_c = new ItemStack[size];
    }

    @Override
    public int func_70302_i_() {
        return field_70481_b;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        return slot >= 0 && slot < field_70482_c.length ? field_70482_c[slot] : null;
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = field_70482_c[slot];
        if (stack == null) return null;
        if (stack.field_77994_a <= amount) {
            field_70482_c[slot] = null;
            return stack;
        }
        ItemStack split = stack.func_77979_a(amount);
        if (stack.field_77994_a == 0) field_70482_c[slot] = null;
        return split;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = field_70482_c[slot];
        field_70482_c[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        field_70482_c[slot] = stack;
    }

    @Override
    public String func_145825_b() {
        return field_70483_a;
    }
}
