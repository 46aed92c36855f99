/*
 * A fixed 3x3 recipe that checks each slot by index instead of going through vanilla shaped
 * matching. Matching needs exactly nine slots, the four corners empty, and the listed items in the
 * middle cross. Both result methods return one EXPLOSIVE_ARROW. Because each slot is fixed, the
 * pattern cannot be shifted or mirrored.
 */
package com.talvatra.mc17101.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * Custom shaped recipe for explosive arrows, only in a 3x3 grid:
 * <pre>
 *   -  N  -
 *   G  S  G
 *   -  F  -
 * </pre>
 * N = gold nugget, G = gunpowder, S = stick, F = feather; `-` means the slot must be empty.
 */
public final class RecipeExplosiveArrow implements IRecipe {

    private static final int GRID_SIZE = 9;
    /**
     * The number of non-empty slots in the pattern, reported as the recipe size.
     */
    private static final int INGREDIENT_COUNT = 5;

    @Override
    public boolean func_77569_a(InventoryCrafting inventory, World world) {
        // Keeps indices 0 through 8 valid. A 2x2 grid, with four slots, is rejected here.
        if (inventory.func_70302_i_() != GRID_SIZE) return false;
        // Slot index is row * 3 + column, so slot 4 is the centre, slot 1 is top middle and slot 7
        // is bottom middle.
        return isEmpty(inventory, 0)
                && isItem(inventory, 1, net.minecraft.init.Items.field_151074_bl)
                && isEmpty(inventory, 2)
                && isItem(inventory, 3, net.minecraft.init.Items.field_151016_H)
                && isItem(inventory, 4, net.minecraft.init.Items.field_151055_y)
                && isItem(inventory, 5, net.minecraft.init.Items.field_151016_H)
                && isEmpty(inventory, 6)
                && isItem(inventory, 7, net.minecraft.init.Items.field_151008_G)
                && isEmpty(inventory, 8);
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inventory) {
        return new ItemStack(com.talvatra.mc17101.item.ModItems.EXPLOSIVE_ARROW);
    }

    @Override
    public int func_77570_a() {
        return INGREDIENT_COUNT;
    }

    @Override
    public ItemStack func_77571_b() {
        return new ItemStack(com.talvatra.mc17101.item.ModItems.EXPLOSIVE_ARROW);
    }

    private static boolean isEmpty(InventoryCrafting inventory, int slot) {
        return inventory.func_70301_a(slot) == null;
    }

    /**
     * Compares only the item, so metadata and stack size are ignored.
     */
    private static boolean isItem(InventoryCrafting inventory, int slot, Item item) {
        ItemStack stack = inventory.func_70301_a(slot);
        return stack != null && stack.func_77973_b() == item;
    }
}
