/*
 * Changes the output field_77994_a of matching built-in ShapedRecipes from 4 to 6, and exposes the
 * same grid test for live crafting inventories. apply() scans every ShapedRecipes in the
 * CraftingManager list and edits the output stack when hasExactVanillaIngredients passes. That
 * check and isMatchingCraftingGrid both use expectedIngredient to map an output item to its one
 * allowed ingredient. Both also use hasStairShape to require one of two exact six-slot layouts.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.OnePointSevenMod;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;

public final class StairRecipeOutputFix {

    private static final int STAIR_RECIPE_WIDTH = 3;
    private static final int STAIR_RECIPE_HEIGHT = 3;
    private static final int STAIR_INGREDIENT_COUNT = 6;
    private static final int VANILLA_OUTPUT_COUNT = 4;
    private static final int NEW_OUTPUT_COUNT = 6;
    private static final int WILDCARD_META = 32767;

    private StairRecipeOutputFix() {}

    public static void apply() {
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        int changed = 0;

        for (IRecipe recipe : recipes) {
            if (!(recipe instanceof ShapedRecipes)) {
                continue;
            }

            ShapedRecipes shaped = (ShapedRecipes) recipe;
            ItemStack output = shaped.func_77571_b();
            // Requiring exactly 4 also stops a second apply() from touching outputs already set to
            // 6.
            if (output == null
                    || output.field_77994_a != VANILLA_OUTPUT_COUNT
                    || !hasExactVanillaIngredients(shaped)) {
                continue;
            }

            // Edited in place on the stack returned by func_77571_b; the list itself is not
            // modified, so a plain for-each loop is enough.
            output.field_77994_a = NEW_OUTPUT_COUNT;
            ++changed;
        }

        if (changed > 0) {
            OnePointSevenMod.LOG.info(
                    "Updated {} vanilla stair recipe(s) to produce six stairs.",
                    changed
            );
        }
    }

    private static boolean hasExactVanillaIngredients(ShapedRecipes recipe) {
        if (recipe.field_77576_b != STAIR_RECIPE_WIDTH || recipe.field_77577_c != STAIR_RECIPE_HEIGHT) {
            return false;
        }

        // An output not listed in expectedIngredient yields null and the recipe is left alone.
        ItemStack expected = expectedIngredient(recipe.func_77571_b().func_77973_b());
        if (expected == null || !hasStairShape(recipe.field_77574_d)) {
            return false;
        }

        // Empty cells were already checked by hasStairShape; each filled one must be the expected
        // item, and its value must equal the expected one unless that is WILDCARD_META.
        for (ItemStack stack : recipe.field_77574_d) {
            if (stack == null) {
                continue;
            }

            if (stack.func_77973_b() != expected.func_77973_b()
                    || (expected.func_77960_j() != WILDCARD_META
                    && stack.func_77960_j() != expected.func_77960_j())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the same item and value test to a 9-slot crafting inventory, copying the slots into
     * an array so hasStairShape can read them.
     */
    public static boolean isMatchingCraftingGrid(InventoryCrafting crafting, Item outputItem) {
        if (crafting == null || crafting.func_70302_i_() != 9) {
            return false;
        }

        ItemStack expected = expectedIngredient(outputItem);
        if (expected == null) {
            return false;
        }

        ItemStack[] grid = new ItemStack[crafting.func_70302_i_()];
        for (int slot = 0; slot < grid.length; ++slot) {
            grid[slot] = crafting.func_70301_a(slot);
        }

        if (!hasStairShape(grid)) {
            return false;
        }

        for (ItemStack stack : grid) {
            if (stack == null) {
                continue;
            }

            if (stack.func_77973_b() != expected.func_77973_b()) {
                return false;
            }

            if (expected.func_77960_j() != WILDCARD_META
                    && stack.func_77960_j() != expected.func_77960_j()) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasStairShape(ItemStack[] grid) {
        if (grid == null || grid.length != 9) {
            return false;
        }

        // Only filled slots 0, 3, 4, 6, 7, 8 or the mirror 2, 4, 5, 6, 7, 8 pass, with all other
        // slots empty; a seventh item fails both.
        boolean slabShape = occupied(grid, 0, 3, 4, 6, 7, 8);
        boolean mirroredSlabShape = occupied(grid, 2, 4, 5, 6, 7, 8);
        return slabShape || mirroredSlabShape;
    }

    private static boolean occupied(
            ItemStack[] grid,
            int slotA,
            int slotB,
            int slotC,
            int slotD,
            int slotE,
            int slotF
    ) {
        // Each slot must be filled exactly when it is listed; passing a slot twice leaves count at
        // 5 and fails.
        int count = 0;

        for (int slot = 0; slot < grid.length; ++slot) {
            boolean expected = slot == slotA
                    || slot == slotB
                    || slot == slotC
                    || slot == slotD
                    || slot == slotE
                    || slot == slotF;

            if ((grid[slot] != null) != expected) {
                return false;
            }

            if (expected) {
                ++count;
            }
        }

        return count == STAIR_INGREDIENT_COUNT;
    }

    /**
     * Built fresh on each call. The first six outputs map to Blocks.field_150344_f with values 0
     * to 5, which must match exactly; the rest carry WILDCARD_META, so any value of their block is
     * accepted.
     */
    private static ItemStack expectedIngredient(Item output) {
        if (output == Item.func_150898_a(Blocks.field_150476_ad)) {
            return new ItemStack(Blocks.field_150344_f, 1, 0);
        }
        if (output == Item.func_150898_a(Blocks.field_150485_bF)) {
            return new ItemStack(Blocks.field_150344_f, 1, 1);
        }
        if (output == Item.func_150898_a(Blocks.field_150487_bG)) {
            return new ItemStack(Blocks.field_150344_f, 1, 2);
        }
        if (output == Item.func_150898_a(Blocks.field_150481_bH)) {
            return new ItemStack(Blocks.field_150344_f, 1, 3);
        }
        if (output == Item.func_150898_a(Blocks.field_150400_ck)) {
            return new ItemStack(Blocks.field_150344_f, 1, 4);
        }
        if (output == Item.func_150898_a(Blocks.field_150401_cl)) {
            return new ItemStack(Blocks.field_150344_f, 1, 5);
        }

        if (output == Item.func_150898_a(Blocks.field_150446_ar)) {
            return new ItemStack(Blocks.field_150347_e, 1, WILDCARD_META);
        }
        if (output == Item.func_150898_a(Blocks.field_150389_bf)) {
            return new ItemStack(Blocks.field_150336_V, 1, WILDCARD_META);
        }
        if (output == Item.func_150898_a(Blocks.field_150390_bg)) {
            return new ItemStack(Blocks.field_150417_aV, 1, WILDCARD_META);
        }
        if (output == Item.func_150898_a(Blocks.field_150387_bl)) {
            return new ItemStack(Blocks.field_150385_bj, 1, WILDCARD_META);
        }
        if (output == Item.func_150898_a(Blocks.field_150372_bz)) {
            return new ItemStack(Blocks.field_150322_A, 1, WILDCARD_META);
        }
        if (output == Item.func_150898_a(Blocks.field_150370_cb)) {
            return new ItemStack(Blocks.field_150371_ca, 1, WILDCARD_META);
        }

        return null;
    }
}
