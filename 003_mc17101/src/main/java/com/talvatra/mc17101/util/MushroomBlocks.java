package com.talvatra.mc17101.util;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Metadata helpers for huge mushroom blocks and the item stacks they drop.
 */
public final class MushroomBlocks {

    /** Metadata of the all-sides stem. */
    public static final int META_STEM = 15;

    /** Metadata of a naturally grown stem. */
    public static final int META_NATURAL_STEM = 10;

    /** Metadata of the all-sides cap. */
    public static final int META_CAP = 14;

    private MushroomBlocks() {
    }

    /** True for either stem metadata. */
    public static boolean isStem(int world) {
        // Both 10 and 15 count as stem, so a naturally grown stem drops the same as an all-sides
        // stem.
        return world == META_NATURAL_STEM || world == META_STEM;
    }

    /** Metadata to hand to the item stack. */
    public static int itemMeta(int world) {
        // Every value that is not a stem maps to 14.
        return isStem(world) ? META_STEM : META_CAP;
    }

    /** A stem drops as the brown mushroom block's stem; anything else as its own block's cap. */
    public static ItemStack stackFor(Block stem, int world) {
        // Stems always use this fixed block whatever stem is passed; only caps keep the caller's
        // block.
        Block item = isStem(world) ? Blocks.field_150420_aW : stem;
        return new ItemStack(Item.func_150898_a(item), 1, itemMeta(world));
    }
}
