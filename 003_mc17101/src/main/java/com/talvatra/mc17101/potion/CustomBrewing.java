package com.talvatra.mc17101.potion;

import com.talvatra.mc17101.item.ModItems;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;

/**
 * The brewing recipes of the mod's potions. An awkward potion takes a diamond nugget
 * (carbonated), rotten flesh (hunger), a slimeball (springy) or an ink sac (blindness);
 * carbonated with gold gives haste and springy with grass gives grasshop. Redstone lengthens and
 * glowstone strengthens as in vanilla, and gunpowder makes the splash form.
 */
public final class CustomBrewing {

    private static final int AWKWARD = 16;
    private static final int CARBONATED = 30001;
    private static final int SPRINGY = 30008;
    private static final int GRASS_META = 1;
    private static final int INK_SAC_META = 0;

    /** Per effect: the plain, long and strong value (-1: no strong form). */
    private static final int[][] FAMILIES = {
        { 30002, 30003, 30004 },
        { 30005, 30006, 30007 },
        { 30009, 30010, 30011 },
        { 30012, 30013, -1 },
    };

    private CustomBrewing() {
    }

    /** The potion value the ingredient turns the potion into, or -1 when no custom recipe applies. */
    public static int result(int potionMeta, Item ingredient, int ingredientMeta) {
        if (ingredient == null) return -1;
        if (potionMeta == AWKWARD) {
            if (ingredient == ModItems.DIAMOND_NUGGET) return CARBONATED;
            if (ingredient == Items.field_151078_bh) return 30005;
            if (ingredient == Items.field_151123_aH) return SPRINGY;
            if (ingredient == Items.field_151100_aR && ingredientMeta == INK_SAC_META) return 30012;
            return -1;
        }
        if (potionMeta == CARBONATED) return ingredient == Items.field_151043_k ? 30002 : -1;
        if (potionMeta == SPRINGY) {
            return isGrass(ingredient, ingredientMeta) ? 30009 : -1;
        }

        boolean splash = ModPotions.isSplashCustom(potionMeta);
        if (!splash && !ModPotions.isDrinkable(potionMeta)) return -1;
        int offset = splash ? ModPotions.SPLASH_OFFSET : 0;
        int base = potionMeta - offset;
        if (ingredient == Items.field_151016_H) {
            // Only a drinkable potion with an effect becomes a splash potion.
            return !splash && ModPotions.isSplashCustom(base + ModPotions.SPLASH_OFFSET)
                    ? base + ModPotions.SPLASH_OFFSET : -1;
        }
        for (int[] family : FAMILIES) {
            if (ingredient == Items.field_151137_ax && base == family[0]) {
                return family[1] + offset;
            }
            if (ingredient == Items.field_151114_aO && family[2] != -1
                    && (base == family[0] || base == family[1])) {
                return family[2] + offset;
            }
        }
        return -1;
    }

    /** The ingredients only the custom recipes use; the item is never null. */
    static boolean isIngredient(Item item, int meta) {
        return item == ModItems.DIAMOND_NUGGET
                || item == Items.field_151043_k
                || item == Items.field_151078_bh
                || item == Items.field_151123_aH
                || isGrass(item, meta)
                || (item == Items.field_151100_aR && meta == INK_SAC_META);
    }

    private static boolean isGrass(Item item, int meta) {
        return item != null && item == Item.func_150898_a(Blocks.field_150329_H) && meta == GRASS_META;
    }
}
