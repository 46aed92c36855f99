/*
 * Calling apply() swaps the static Item.field_77697_d random for a new
 * SharedRandomXoshiro256StarStar.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.util.SharedRandomXoshiro256StarStar;

import net.minecraft.item.Item;

public final class FastItemRand extends Item {

    private FastItemRand() {}

    public static void apply() {
        Item.field_77697_d = new SharedRandomXoshiro256StarStar();
    }
}
