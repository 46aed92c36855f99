/*
 * Changes global block settings directly on the shared Blocks instances. It turns off trapdoor
 * validation, reassigns step sounds on several blocks, sets one block's light value to zero and
 * turns off random ticking for five blocks. The changes affect every world using these blocks and
 * nothing here undoes them; calling apply again only reassigns the same values.
 */
package com.talvatra.mc17101.handler.bugfix;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.init.Blocks;

/**
 * Apply vanilla block tweaks.
 */
public final class VanillaTweaks {

    private VanillaTweaks() {}

    public static void apply () {
        // A static flag, so the change applies to every trapdoor.
        BlockTrapDoor.disableValidation = true;

        // Step sounds
        Blocks.field_150324_C.func_149672_a(Block.field_149775_l);
        Blocks.field_150473_bD.func_149672_a(Block.field_149775_l);
        Blocks.field_150321_G.func_149672_a(Block.field_149775_l);

        Blocks.field_150488_af.func_149672_a(Block.field_149776_m);
        Blocks.field_150421_aI.func_149672_a(Block.field_149766_f);
        Blocks.field_150323_B.func_149672_a(Block.field_149766_f);
        Blocks.field_150479_bC.func_149672_a(Block.field_149766_f);
        Blocks.field_150443_bT.func_149672_a(Block.field_149777_j);
        Blocks.field_150445_bS.func_149672_a(Block.field_149777_j);

        // Light level and random ticking
        Blocks.field_150382_bo.func_149715_a(0.0f);
        Blocks.field_150404_cg.func_149675_a(false);
        Blocks.field_150428_aP.func_149675_a(false);
        Blocks.field_150423_aK.func_149675_a(false);
        Blocks.field_150433_aE.func_149675_a(false);
        Blocks.field_150478_aa.func_149675_a(false);
    }
}
