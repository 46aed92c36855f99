/*
 * Adds a shaped crafting recipe for ELEVEN_DISC, then removes every existing crafting recipe whose
 * output is one vanilla item and adds a RecipeCarrotStickPreserveDurability in their place.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Iterator;
import java.util.List;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;

// ------------------------------
// Recipes / tweaks
// ------------------------------
public final class ModRecipes {
    private ModRecipes() {}

    /**
     * Must run after ModItems.init. The grid puts D in the four corners, L on the four edges and R
     * in the centre, with L being the item at damage 4.
     */
    public static void init() {
        // 1. ELEVEN DISC RECIPE
        GameRegistry.addRecipe(new ItemStack(ModItems.ELEVEN_DISC),
                "DLD",
                "LRL",
                "DLD",
                Character.valueOf('L'), new ItemStack(Items.field_151100_aR, 1, 4),
                Character.valueOf('D'), Items.field_151045_i,
                Character.valueOf('R'), Items.field_151086_cn
        );

        // 2. DISABLE VANILLA CARROT STICK RECIPE
        // We iterate and remove "carrot_stick" crafting recipe
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        // Removing through the iterator keeps the walk valid while entries are dropped, and the
        // replacement is added only after the loop, so the loop never sees it.
        Iterator<IRecipe> it = recipes.iterator();
        while (it.hasNext()) {
            IRecipe recipe = it.next();
            ItemStack output = recipe.func_77571_b();
            // Recipes with a null output are kept, and any recipe for that item is removed,
            // including one added earlier.
            if (output != null && output.func_77973_b() == Items.field_151146_bM) {
                it.remove();
            }
        }

        // 3. ADD DURABILITY-PRESERVING CARROT STICK RECIPE
        GameRegistry.addRecipe(new RecipeCarrotStickPreserveDurability());
    }
}
