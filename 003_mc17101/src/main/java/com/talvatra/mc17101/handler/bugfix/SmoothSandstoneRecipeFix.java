/*
 * Scans the crafting manager's recipe list and removes each shaped 2x2 recipe whose output is
 * Blocks.field_150322_A at metadata 2 and whose slots hold only that block, at any metadata. It
 * then registers a 2x2 recipe that needs metadata 0 in every slot. apply() is the single entry
 * point and does these two steps in that order.
 */
package com.talvatra.mc17101.handler.bugfix;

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

/**
 * Removes the vanilla 2x2 smooth sandstone recipes that accept any sandstone (MC-506)
 * and registers one that only accepts regular sandstone.
 */
public final class SmoothSandstoneRecipeFix {

    private static final int SANDSTONE_RECIPE_WIDTH  = 2;
    private static final int SANDSTONE_RECIPE_HEIGHT = 2;
    private static final int SMOOTH_SANDSTONE_META   = 2;
    private static final int REGULAR_SANDSTONE_META  = 0;
    private static final int OUTPUT_COUNT            = 4;

    private SmoothSandstoneRecipeFix() {}

    public static void apply() {
        final List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();

        int removed = 0;
        // Removal goes through it.remove(), so each element is dropped by the same iterator that
        // is walking the list.
        final Iterator<IRecipe> it = recipes.iterator();
        while (it.hasNext()) {
            final IRecipe r = it.next();
            final ItemStack out = r.func_77571_b();
            if (!isSmoothSandstone(out)) continue;
            if (!(r instanceof ShapedRecipes)) continue;
            final ShapedRecipes sr = (ShapedRecipes) r;
            // Width and height must both equal 2 and allSandstone must pass, so a 3x3 recipe with
            // the same output is kept.
            if (sr.field_77576_b == SANDSTONE_RECIPE_WIDTH
                    && sr.field_77577_c == SANDSTONE_RECIPE_HEIGHT
                    && allSandstone(sr.field_77574_d)) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            OnePointSevenMod.LOG.info(
                    "[mc17101] Removed {} vanilla wildcard smooth sandstone recipe(s) (MC-506).",
                    Integer.valueOf(removed));
        }

        // This is added only after the loop because its 2x2 shape, block and metadata-2 output
        // would pass the removal checks above. Each '#' slot needs metadata 0, and a full grid
        // yields 4 items at metadata 2.
        GameRegistry.addShapedRecipe(
                new ItemStack(Blocks.field_150322_A, OUTPUT_COUNT, SMOOTH_SANDSTONE_META),
                new Object[] {
                        "##",
                        "##",
                        Character.valueOf('#'),
                        new ItemStack(Blocks.field_150322_A, 1, REGULAR_SANDSTONE_META)
                });
    }

    private static boolean isSmoothSandstone(final ItemStack s) {
        return s != null
                && s.func_77973_b() == Item.func_150898_a(Blocks.field_150322_A)
                && s.func_77960_j() == SMOOTH_SANDSTONE_META;
    }

    private static boolean allSandstone(final ItemStack[] arr) {
        // A null slot array counts as no match. Null entries inside it are skipped and metadata is
        // never compared, so an empty array, or slots at metadata 0, 1 and 2, all return true.
        if (arr == null) return false;
        for (final ItemStack s : arr) {
            if (s != null && s.func_77973_b() != Item.func_150898_a(Blocks.field_150322_A)) {
                return false;
            }
        }
        return true;
    }
}
