/*
 * Item form of a block whose stacks carry a colour index in their metadata. The overridden name
 * method appends the COLOURS entry from BlockHorizontalStainedPane, so each colour gets its own
 * name.
 */
package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

public final class ItemBlockHorizontalStained extends ItemBlock {

    public ItemBlockHorizontalStained(Block block) {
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
        int meta = stack.func_77960_j();
        // Metadata outside the COLOURS array falls back to entry 0 instead of throwing an index
        // exception.
        if (meta < 0 || meta >= BlockHorizontalStainedPane.COLOURS.length) {
            meta = 0;
        }
        return super.func_77658_a() + "." + BlockHorizontalStainedPane.COLOURS[meta];
    }
}
