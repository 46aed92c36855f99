/*
 * When init is called, registers one smelting recipe: metadata 0 of Blocks.field_150417_aV becomes
 * metadata 2 of the same block and yields 0.1 experience.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

public class CrackedStoneBrickRecipe {
    public static void init() {
        GameRegistry.addSmelting(
           new ItemStack(Blocks.field_150417_aV, 1, 0),
           new ItemStack(Blocks.field_150417_aV, 1, 2),
           0.1f
        );
    }
}
