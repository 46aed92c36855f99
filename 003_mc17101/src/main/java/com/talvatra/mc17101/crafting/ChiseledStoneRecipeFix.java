package com.talvatra.mc17101.crafting;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Adds a chiseled stone brick recipe: two stone brick slabs stacked vertically.
 */
public final class ChiseledStoneRecipeFix {
    private ChiseledStoneRecipeFix() {}

    public static void apply() {
        // Metadata 3 is the chiseled output and 5 the stone brick slab. A one-column pattern fits
        // any column of the grid.
        GameRegistry.addRecipe(new ItemStack(Blocks.field_150417_aV, 1, 3),
                new Object[] { "X", "X", 'X', new ItemStack(Blocks.field_150333_U, 1, 5) });
    }
}
