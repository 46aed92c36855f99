package com.talvatra.mc17101.util;

import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Drops for the minecart mixins that replace {@code killMinecart}: the cart breaks into one item
 * that keeps the cart's custom name, followed by whatever it carried.
 */
public final class MinecartMixinHelper {

    private MinecartMixinHelper() {
    }

    /** Drops one {@code item} at the cart, named like the cart when it has a custom name. */
    public static void dropNamedMinecartItem(EntityMinecart cart, Item item) {
        if (cart.field_70170_p.field_72995_K) return;
        ItemStack stack = new ItemStack(item, 1);
        if (cart.func_145818_k_()) {
            stack.func_151001_c(cart.func_70005_c_());
        }
        cart.func_70099_a(stack, 0.0F);
    }

    /**
     * Drops every stack still in the inventory and empties the slots. Stacks the cart already
     * dropped on death are left at size 0 and skipped.
     */
    public static void dropInventoryContents(EntityMinecart cart, IInventory inventory) {
        if (cart.field_70170_p.field_72995_K) return;
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (stack == null || stack.field_77994_a <= 0) continue;
            cart.func_70099_a(stack.func_77946_l(), 0.0F);
            inventory.func_70299_a(slot, null);
        }
    }
}
