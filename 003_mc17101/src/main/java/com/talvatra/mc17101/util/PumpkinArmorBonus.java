package com.talvatra.mc17101.util;

import com.talvatra.mc17101.core.EndermanDisguise;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * The armour bonus granted by the worn helmet: nothing for an empty or
 * ordinary helmet, one for a pumpkin, a jack-o'-lantern or a carved melon.
 */
public final class PumpkinArmorBonus {
    /**
     * Armour index 3 is the helmet.
     */
    private static final int HELMET_SLOT = 3;
    private static final int PUMPKIN_ARMOR_BONUS = 1;

    private PumpkinArmorBonus() {
    }

    /** The bonus for what is worn in the helmet slot; zero for everything else. */
    public static int getBonus(EntityPlayer player) {
        if (player == null) return 0;
        ItemStack helmet = player.field_71071_by.func_70440_f(HELMET_SLOT);
        if (helmet == null) return 0;
        Item item = helmet.func_77973_b();
        // Compared by identity against the item forms of the two blocks.
        if (item == Item.func_150898_a(Blocks.field_150423_aK) // pumpkin
                || item == Item.func_150898_a(Blocks.field_150428_aP)) // jack-o'-lantern
            return PUMPKIN_ARMOR_BONUS;
        // Checked after the pumpkins; a helmet earns at most one point, never a stacked bonus.
        if (EndermanDisguise.isCarvedMelon(helmet)) return PUMPKIN_ARMOR_BONUS;
        return 0;
    }
}
