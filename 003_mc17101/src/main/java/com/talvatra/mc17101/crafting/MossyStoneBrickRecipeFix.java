package com.talvatra.mc17101.crafting;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/**
 * Adds the later-version mossy stone brick recipe: one plain stone brick and one vine,
 * shapeless.
 */
public final class MossyStoneBrickRecipeFix {
    private MossyStoneBrickRecipeFix() {}

    public static void apply() {
        // Metadata 0 is the plain stone brick and 1 the mossy one; only the plain brick takes the
        // vine.
        GameRegistry.addShapelessRecipe(new ItemStack(Blocks.field_150417_aV, 1, 1),
                new Object[] { new ItemStack(Blocks.field_150417_aV, 1, 0), Blocks.field_150395_bd });
    }
}
