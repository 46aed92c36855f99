/*
 * Reports furnace burn time through the fuel hook: a stack of the charcoal block's item burns for
 * BURN_TICKS, and every other stack burns for 0.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.IFuelHandler;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Charcoal Block as fuel: burns for 16000 ticks.
 */
public class CharcoalBlockFuelHandler implements IFuelHandler {
    private static final int BURN_TICKS = 16000;

    @Override
    public int getBurnTime(ItemStack fuel) {
        // A null stack or a null block field yields 0 instead of comparing against a missing item.
        if (fuel == null || ModBlocks.CHARCOAL_BLOCK == null) return 0;
        return fuel.func_77973_b() == Item.func_150898_a(ModBlocks.CHARCOAL_BLOCK) ? BURN_TICKS : 0;
    }
}
