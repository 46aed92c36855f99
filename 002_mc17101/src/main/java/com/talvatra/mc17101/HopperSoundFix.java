package com.talvatra.mc17101;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/** Sets the step sound used by hopper blocks. */
public final class HopperSoundFix {
    private HopperSoundFix() {}

    /**
     * Changes the shared block instance, so every hopper in every world is affected.
     */
    public static void apply() {
        Blocks.field_150438_bZ.func_149672_a(Block.field_149777_j);
    }
}
