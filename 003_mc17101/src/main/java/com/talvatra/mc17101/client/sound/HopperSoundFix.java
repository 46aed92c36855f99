package com.talvatra.mc17101.client.sound;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/**
 * Replaces the sound type of the Hopper block.
 */
public final class HopperSoundFix {

    private HopperSoundFix() {}

    public static void apply() {
        // The block instance is shared, so this affects every world and needs to run only once.
        Blocks.field_150438_bZ.func_149672_a(Block.field_149777_j);
    }
}
