/*
 * Defines a plain iron nugget item: its constructor only sets a fixed name, an mc17101 texture
 * path and creative tab field_78035_l.
 */
package com.talvatra.mc17101.item;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;

/**
 * Iron nugget material item.
 */
public final class ItemIronNugget extends Item {

    public ItemIronNugget() {
        this.func_77655_b("iron_nugget");
        this.func_111206_d("mc17101:iron_nugget");
        this.func_77637_a(CreativeTabs.field_78035_l);
    }
}
