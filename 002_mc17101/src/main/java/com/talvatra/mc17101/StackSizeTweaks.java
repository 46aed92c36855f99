/*
 * Raises the maximum stack size of two door items to 16 when MyMod's postInit calls apply; a null
 * item is skipped.
 */
package com.talvatra.mc17101;

import net.minecraft.init.Items;
import net.minecraft.item.Item;

public final class StackSizeTweaks {
    private StackSizeTweaks() {}

    public static void apply() {
        setStackSize(Items.field_151135_aq, 16); // oak door
        setStackSize(Items.field_151139_aw, 16); // iron door
        MyMod.LOG.info("[StackSizeTweaks] Increased door stack sizes to 16");
    }

    private static void setStackSize(Item item, int size) {
        if (item != null) {
            item.func_77625_d(size); // setMaxStackSize
        }
    }
}
