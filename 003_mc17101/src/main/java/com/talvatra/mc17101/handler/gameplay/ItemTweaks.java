/*
 * Applies one-off changes to shared item and block objects. apply() passes stack-size and
 * durability constants to the item setters, moves several blocks to other creative tabs and then
 * logs once. Every target is null-checked first, so a missing entry is skipped rather than
 * failing. The changes mutate global Item and Block instances, so calling apply() again only
 * rewrites the same values.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.OnePointSevenMod;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;

/**
 * Adjusts vanilla stack sizes, durabilities and creative tab placements.
 */
public final class ItemTweaks {

    /**
     * Both items passed through setStackSize at the top of apply() get this limit.
     */
    private static final int DOOR_STACK_SIZE = 16;
    private static final int CARROT_STICK_DURABILITY = 100;
    private static final int FISHING_ROD_DURABILITY = 100;

    private ItemTweaks() {
    }

    /**
     * No step depends on another, since each touches a different item or block;
     * CreativeTabs.field_78031_c is the target for four of the blocks.
     */
    public static void apply() {
        setStackSize(Items.field_151135_aq, DOOR_STACK_SIZE);
        setStackSize(Items.field_151139_aw, DOOR_STACK_SIZE);

        if (Items.field_151146_bM != null) {
            Items.field_151146_bM.func_77656_e(CARROT_STICK_DURABILITY);
        }
        if (Items.field_151112_aM != null) {
            Items.field_151112_aM.func_77656_e(FISHING_ROD_DURABILITY);
        }

        if (Items.field_151152_bP != null) {
            Items.field_151152_bP.func_77637_a(CreativeTabs.field_78026_f);
        }

        if (Blocks.field_150483_bI != null) {
            Blocks.field_150483_bI.func_149647_a(CreativeTabs.field_78028_d);
        }
        if (Blocks.field_150420_aW != null) {
            Blocks.field_150420_aW.func_149647_a(CreativeTabs.field_78031_c);
        }
        if (Blocks.field_150419_aX != null) {
            Blocks.field_150419_aX.func_149647_a(CreativeTabs.field_78031_c);
        }
        if (Blocks.field_150391_bh != null) {
            Blocks.field_150391_bh.func_149647_a(CreativeTabs.field_78031_c);
        }
        if (Blocks.field_150474_ac != null) {
            Blocks.field_150474_ac.func_149647_a(CreativeTabs.field_78031_c);
        }

        OnePointSevenMod.LOG.info("Applied stack size and durability tweaks");
    }

    /**
     * A null-guarded wrapper, so an absent item is silently skipped, matching the inline checks in
     * apply().
     */
    private static void setStackSize(Item item, int size) {
        if (item != null) {
            item.func_77625_d(size);
        }
    }
}
