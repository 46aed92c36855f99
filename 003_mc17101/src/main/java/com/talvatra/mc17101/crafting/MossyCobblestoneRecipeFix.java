package com.talvatra.mc17101.crafting;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Adds the later-version mossy cobblestone recipe: one cobblestone and one vine, shapeless.
 */
public final class MossyCobblestoneRecipeFix {
    private MossyCobblestoneRecipeFix() {}

    public static void apply() {
        GameRegistry.addShapelessRecipe(new ItemStack(Blocks.field_150341_Y, 1),
                new Object[] { Blocks.field_150347_e, Blocks.field_150395_bd });
    }
}
