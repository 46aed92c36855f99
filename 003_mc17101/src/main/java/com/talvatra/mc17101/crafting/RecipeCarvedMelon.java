/*
 * A shapeless recipe that takes one item of block field_150440_ba and one shears item, in any
 * slots, and yields one ModBlocks.CARVED_MELON. Both the match test and the output check that
 * block for null. While it is null, no grid matches and the output is null.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.block.ModBlocks;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * Carved melon = one melon block + one pair of shears, in any slots.
 * Matches nothing if the carved melon block isn't registered.
 */
public final class RecipeCarvedMelon implements IRecipe {

    @Override
    public boolean func_77569_a(InventoryCrafting grid, World world) {
        ItemStack melon = null;
        ItemStack shears = null;
        for (int i = 0; i < grid.func_70302_i_(); i++) {
            ItemStack s = grid.func_70301_a(i);
            if (s == null) continue;
            // A second stack of either kind fails its null check and falls to the else branch, as
            // does any other item.
            if (s.func_77973_b() == Item.func_150898_a(Blocks.field_150440_ba) && melon == null) {
                melon = s;
            } else if (s.func_77973_b() instanceof ItemShears && shears == null) {
                shears = s;
            } else {
                return false;
            }
        }
        return melon != null && shears != null && ModBlocks.CARVED_MELON != null;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting grid) {
        // The result never depends on the grid contents.
        return func_77571_b();
    }

    @Override
    public int func_77570_a() {
        return 2;
    }

    @Override
    public ItemStack func_77571_b() {
        return ModBlocks.CARVED_MELON == null ? null : new ItemStack(ModBlocks.CARVED_MELON);
    }
}
