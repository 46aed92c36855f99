/*
 * Changes vanilla items and blocks in place: two stack limits drop to 16, two items get a maximum
 * damage of 100, and one item and one block move to other creative tabs. MyMod calls apply once
 * during post-initialization.
 */
package com.talvatra.mc17101;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;

public final class ItemTweaks {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private ItemTweaks() {}

    public static void apply() {
        // Stack size changes
        setStackSize(Items.field_151135_aq, 16);
        setStackSize(Items.field_151139_aw, 16);

        // Set durability to 100 uses (max damage 100)
        if (Items.field_151146_bM != null) {
            Items.field_151146_bM.func_77656_e(100);
        }
        if (Items.field_151112_aM != null) {
            Items.field_151112_aM.func_77656_e(100);
        }

        // Move items to other creative tabs
        if (Items.field_151152_bP != null) {
            Items.field_151152_bP.func_77637_a(CreativeTabs.field_78026_f);
        }
        if (Blocks.field_150483_bI != null) {
            Blocks.field_150483_bI.func_149647_a(CreativeTabs.field_78028_d);
        }

        MyMod.LOG.info("[ItemTweaks] Applied stack size and durability tweaks");
    }

    private static void setStackSize(Item item, int size) {
        // A null item is skipped silently, just as apply guards its other items.
        if (item != null) item.func_77625_d(size);
    }
}
