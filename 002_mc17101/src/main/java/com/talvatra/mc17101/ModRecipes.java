/*
 * Adds one shaped crafting recipe for ELEVEN_DISC, with diamonds in the corners, lapis on the
 * edges and a record in the centre. It must run after ModItems.init.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public final class ModRecipes {
    private ModRecipes() {}

    public static void init() {

        GameRegistry.addRecipe(new ItemStack(ModItems.ELEVEN_DISC),
            "DLD",
            "LRL",
            "DLD",
            'L', new ItemStack(Items.field_151100_aR, 1, 4), // lapis lazuli
            'D', Items.field_151045_i,         // diamond
            'R', Items.field_151086_cn       // record
        );
    }
}
