package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Dodaje recepturę na rzeźbione kamienne cegły.
 */
public final class ChiseledStoneRecipeFix {
    private ChiseledStoneRecipeFix() {}

    /**
     * The slab must have meta 5, and each call adds another copy of the recipe.
     */
    public static void apply() {
        // 2 płyty (meta 5) jedna nad drugą -> kamienne cegły z meta 3
        GameRegistry.addRecipe(
            new ItemStack(Blocks.field_150417_aV, 1, 3),
            new Object[]{"X", "X", 'X', new ItemStack(Blocks.field_150333_U, 1, 5)}
        );
    }
}
