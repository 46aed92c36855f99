package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Adds Nether Brick → Cracked Nether Bricks furnace recipe. */
public final class CrackedNetherBrickRecipe {
    // Smelting XP awarded when a Nether brick is smelted into cracked Nether bricks.
    private static final float SMELTING_XP = 0.1F;

    private CrackedNetherBrickRecipe() {}

    public static void init() {
        // The input stack has no damage argument, so it uses damage 0. One Nether brick block
        // gives one cracked block and 0.1 XP.
        GameRegistry.addSmelting(
                new ItemStack(Blocks.field_150385_bj),
                new ItemStack(ModBlocks.CRACKED_NETHER_BRICKS),
                SMELTING_XP);
    }
}
