/*
 * Doubles the output of the existing wooden and iron door recipes in place. apply walks the global
 * recipe list and keeps recipes whose result is a single wooden or iron door. It then asks
 * acceptsDoorGrid whether the recipe matches a 3x2 block of planks or iron ingots; only matching
 * results have their stack size raised, and the count of changed recipes is logged.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.OnePointSevenMod;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.IRecipe;

/**
 * Makes the wooden and iron door recipes craft two doors instead of one.
 * Existing single-door recipes are found in the recipe list and, if they accept
 * a 2x3 grid of planks or iron ingots, their result's stack size is raised.
 */
public final class DoorRecipeOutputFix {
    private static final int NEW_OUTPUT_COUNT = 2;

    private DoorRecipeOutputFix() {}

    public static void apply() {
        List<IRecipe> recipes = CraftingManager.func_77594_a().func_77592_b();
        int changed = 0;
        for (IRecipe recipe : recipes) {
            ItemStack output = recipe.func_77571_b();
            // Skipping results whose size is not 1 means a second call to apply leaves
            // already-doubled recipes alone.
            if (output == null || output.field_77994_a != 1) continue;
            Item material;
            if (output.func_77973_b() == Items.field_151135_aq) {
                material = Item.func_150898_a(Blocks.field_150344_f);
            } else if (output.func_77973_b() == Items.field_151139_aw) {
                material = Items.field_151042_j;
            } else continue;
            if (!acceptsDoorGrid(recipe, material)) continue;
            output.field_77994_a = NEW_OUTPUT_COUNT;
            changed++;
        }
        if (changed > 0) {
            OnePointSevenMod.LOG.info("Updated {} vanilla door recipe(s) to produce two doors.", changed);
        } else {
            OnePointSevenMod.LOG.warn("Found no vanilla door recipe to update; crafting still gives two doors.");
        }
    }

    private static boolean acceptsDoorGrid(IRecipe recipe, Item material) {
        InventoryCrafting grid = new InventoryCrafting(new Container() {
            @Override
            public boolean func_75145_c(EntityPlayer player) {
                return false;
            }
        }, 3, 3);
        // Fills columns 0 and 1 of each row, using slot = row*3+column (row 2, column 1 gives slot
        // 7), and leaves column 2 empty.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 2; column++) {
                grid.func_70299_a(row * 3 + column, new ItemStack(material, 1, 0));
            }
        }
        // The world argument is null, so a recipe that needs it may throw; any runtime exception
        // counts as no match.
        try {
            return recipe.func_77569_a(grid, null);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
