/*
 * Swaps one built-in 2x2 recipe for Blocks.field_150322_A with func_77960_j value 2. apply() walks
 * the CraftingManager recipe list and removes the first ShapedRecipes whose output passes
 * isSmoothSandstone and whose ingredients pass isVanillaWildcardRecipe. It logs when one was
 * removed, then registers a 2x2 recipe turning four value-0 stacks into four value-2 stacks. The
 * new recipe is added whether or not anything was removed.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Iterator;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;

public final class SmoothSandstoneRecipeFix {

    private static final int SMOOTH_SANDSTONE_META = 2;
    private static final int REGULAR_SANDSTONE_META = 0;
    private static final int RECIPE_WIDTH_HEIGHT = 2;
    private static final int OUTPUT_COUNT = 4;

    private SmoothSandstoneRecipeFix() {}

    public static void apply() {
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        int removed = 0;
        Iterator<IRecipe> iterator = recipes.iterator();

        // Removal goes through the iterator so the list can shrink during the walk; the break
        // means at most one recipe is removed.
        while (iterator.hasNext()) {
            IRecipe recipe = iterator.next();
            ItemStack output = recipe.func_77571_b();
            // A null output fails isSmoothSandstone, so recipes without a fixed output are skipped
            // before the cast.
            if (!isSmoothSandstone(output) || !(recipe instanceof ShapedRecipes)) {
                continue;
            }

            ShapedRecipes shaped = (ShapedRecipes) recipe;
            if (shaped.field_77576_b == RECIPE_WIDTH_HEIGHT
                    && shaped.field_77577_c == RECIPE_WIDTH_HEIGHT
                    && isVanillaWildcardRecipe(shaped.field_77574_d)) {
                iterator.remove();
                ++removed;
                break;
            }
        }

        if (removed > 0) {
            OnePointSevenMod.LOG.info("Removed {} vanilla wildcard smooth sandstone recipe(s) (MC-506).", removed);
        }

        GameRegistry.addShapedRecipe(
                new ItemStack(Blocks.field_150322_A, OUTPUT_COUNT, SMOOTH_SANDSTONE_META),
                "##",
                "##",
                '#',
                new ItemStack(Blocks.field_150322_A, 1, REGULAR_SANDSTONE_META)
        );
    }

    private static boolean isSmoothSandstone(ItemStack stack) {
        return stack != null
                && stack.func_77973_b() == Item.func_150898_a(Blocks.field_150322_A)
                && stack.func_77960_j() == SMOOTH_SANDSTONE_META;
    }

    private static boolean isVanillaWildcardRecipe(ItemStack[] ingredients) {
        // OUTPUT_COUNT doubles here as the ingredient count of a 2x2 grid.
        if (ingredients == null || ingredients.length != OUTPUT_COUNT) {
            return false;
        }

        // Every slot must be a single sandstone with wildcard metadata (32767).
        for (ItemStack stack : ingredients) {
            // A specific value or a field_77994_a other than 1 in any slot keeps the recipe, so
            // only the all-wildcard form goes; the replacement uses value 0 and fails this check.
            if (stack == null
                    || stack.field_77994_a != 1
                    || stack.func_77973_b() != Item.func_150898_a(Blocks.field_150322_A)
                    || stack.func_77960_j() != 32767) {
                return false;
            }
        }

        return true;
    }
}
