/*
 * Item form of a block with two metadata variants, stone (0) and sandstone (1). Each variant is
 * given its own fixed "tile." name, and damage passes through unchanged.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

public final class ItemBlockSeamless extends ItemBlock {

    private static final int META_STONE = 0;
    private static final int META_SANDSTONE = 1;

    public ItemBlockSeamless(Block block) {
        super(block);
        func_77627_a(true);
        func_77656_e(0);
    }

    @Override
    public int func_77647_b(final int damage) {
        return damage;
    }

    @Override
    public String func_77667_c(final ItemStack stack) {
        // Only metadata 1 gives the sandstone name. 0 and any unknown value fall through to the
        // stone name.
        switch (stack.func_77960_j()) {
            case META_SANDSTONE:
                return "tile.seamless_sandstone";
            case META_STONE:
            default:
                return "tile.seamless_stone";
        }
    }
}
