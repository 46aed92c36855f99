package com.talvatra.mc17101;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.Iterator;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.ShapedRecipes;

/**
 * Vanilla's 2x2 smooth sandstone (meta 2) recipe accepts any sandstone
 * variant. This removes that wildcard recipe and registers one that only
 * accepts plain sandstone (meta 0).
 */
public final class SmoothSandstoneRecipeFix {

    private SmoothSandstoneRecipeFix() {}

    public static void apply() {
        // Edits the shared recipe list directly. Vanilla recipes are already in it by this point.
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        int removed = 0;

        // Iterator approach lets us safely remove while iterating
        for (Iterator<IRecipe> it = recipes.iterator(); it.hasNext();) {
            IRecipe r = it.next();
            ItemStack out = r.func_77571_b();
            if (!isSmoothSandstone(out)) continue;
            // Only shaped recipes expose the width, height and ingredient array checked next.
            if (!(r instanceof ShapedRecipes)) continue;

            ShapedRecipes sr = (ShapedRecipes) r;
            // vanilla wildcard 2x2 sandstone -> smooth (meta 2)
            if (sr.field_77576_b == 2 && sr.field_77577_c == 2 && allSandstone(sr.field_77574_d)) {
                it.remove();
                removed++;
            }
        }

        if (removed > 0) {
            MyMod.LOG.info("[mc17101] Removed {} vanilla wildcard smooth sandstone recipe(s) (MC-506).", removed);
        }

        // Register the 2x2 plain sandstone -> smooth sandstone recipe
        GameRegistry.addShapedRecipe(new ItemStack(Blocks.field_150322_A, 4, 2),
                "##",
                "##",
                '#', new ItemStack(Blocks.field_150322_A, 1, 0));
    }

    private static boolean isSmoothSandstone(ItemStack s) {
        return s != null
                && s.func_77973_b() == Item.func_150898_a(Blocks.field_150322_A)
                && s.func_77960_j() == 2; // meta sensitive
    }

    private static boolean allSandstone(ItemStack[] arr) {
        if (arr == null) return false;
        for (ItemStack s : arr) {
            // Empty slots are allowed, but any non-sandstone item means no match.
            if (s != null && s.func_77973_b() != Item.func_150898_a(Blocks.field_150322_A)) return false;
        }
        return true;
    }
}
