/*
 * Shapeless crafting recipe that accepts exactly one rod stack and one carrot stack in any slots.
 * It produces a new output stack that carries over the rod's value read by func_77960_j.
 */
package com.talvatra.mc17101;

import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

public class RecipeCarrotStickPreserveDurability implements IRecipe {
    @Override
    public boolean func_77569_a(InventoryCrafting inv, World world) {
        ItemStack rod = null;
        ItemStack carrot = null;
        // Empty slots are ignored, and a second rod, a second carrot or any other item fails the
        // match at once, so shape and slot position don't matter.
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack stack = inv.func_70301_a(i);
            if (stack != null) {
                if (stack.func_77973_b() == Items.field_151112_aM) {
                    if (rod != null) return false;
                    rod = stack;
                } else if (stack.func_77973_b() == Items.field_151172_bF) {
                    if (carrot != null) return false;
                    carrot = stack;
                } else {
                    return false;
                }
            }
        }
        return rod != null && carrot != null;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inv) {
        ItemStack rod = null;
        // Takes the first rod stack found; if no rod is present, null is returned.
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack stack = inv.func_70301_a(i);
            if (stack != null && stack.func_77973_b() == Items.field_151112_aM) {
                rod = stack;
                break;
            }
        }
        if (rod != null) {
            ItemStack result = new ItemStack(Items.field_151146_bM);
            result.func_77964_b(rod.func_77960_j());
            return result;
        }
        return null;
    }

    @Override
    public int func_77570_a() {
        // Two, matching the two stacks the match check requires.
        return 2;
    }

    @Override
    public ItemStack func_77571_b() {
        // Template result only; unlike the crafted stack, it carries no value copied from a rod.
        return new ItemStack(Items.field_151146_bM);
    }
}
