/*
 * Defines a plain diamond nugget item with a fixed name, texture path and creative tab, and
 * overrides two stack queries with constant answers.
 */
package com.talvatra.mc17101.item;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Diamond nugget material item.
 */
public final class ItemDiamondNugget extends Item {

    public ItemDiamondNugget() {
        this.func_77655_b("diamond_nugget");
        this.func_111206_d("mc17101:diamond_nugget");
        this.func_77637_a(CreativeTabs.field_78035_l);
    }

    @Override
    public boolean func_150892_m(final ItemStack stack) {
        // Constant true: the stack argument is never inspected.
        return true;
    }

    @Override
    public String func_150896_i(final ItemStack stack) {
        return null;
    }
}
