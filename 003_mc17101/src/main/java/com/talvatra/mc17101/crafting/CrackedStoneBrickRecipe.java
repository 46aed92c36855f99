package com.talvatra.mc17101.crafting;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Adds Stone Brick → Cracked Stone Bricks furnace recipe. */
public final class CrackedStoneBrickRecipe {
    // Stone-brick block metadata (0) → cracked (2).
    private static final int META_STONE_BRICK = 0;
    /**
     * Input and output are the same block and differ only by damage. Plain stone bricks (0) smelt
     * into cracked (2), and the other damage values are not matched.
     */
    private static final int META_CRACKED = 2;
    // Smelting XP awarded when stone bricks are smelted into cracked stone bricks.
    private static final float SMELTING_XP = 0.1F;

    private CrackedStoneBrickRecipe() {}

    public static void init() {
        GameRegistry.addSmelting(
                new ItemStack(Blocks.field_150417_aV, 1, META_STONE_BRICK),
                new ItemStack(Blocks.field_150417_aV, 1, META_CRACKED),
                SMELTING_XP);
    }
}
