package com.talvatra.mc17101.crafting;

import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * Replacement for vanilla's carrot-on-a-stick recipe: one fishing rod and one carrot in any
 * slots of the grid. The output's damage is scaled to the input rod's remaining durability,
 * so a worn rod yields a proportionally worn carrot on a stick.
 */
public final class RecipeCarrotStickPreserveDurability implements IRecipe {

    @Override
    public boolean func_77569_a(InventoryCrafting inv, World world) {
        ItemStack rod = null;
        ItemStack carrot = null;
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack stack = inv.func_70301_a(i);
            if (stack == null) {
                continue;
            }
            if (stack.func_77973_b() == Items.field_151112_aM) {
                if (rod != null) {
                    return false;
                }
                rod = stack;
            } else if (stack.func_77973_b() == Items.field_151172_bF) {
                if (carrot != null) {
                    return false;
                }
                carrot = stack;
            } else {
                return false;
            }
        }
        if (rod == null || carrot == null) {
            return false;
        }
        // The rod must not be fully used up.
        return rod.func_77960_j() < rod.func_77958_k();
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting inv) {
        // Find the input rod to scale the output damage from its remaining durability.
        ItemStack rod = null;
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack s = inv.func_70301_a(i);
            if (s != null && s.func_77973_b() == Items.field_151112_aM) {
                rod = s;
                break;
            }
        }
        // Only reached without a rod if called without a prior match.
        if (rod == null) {
            return null;
        }

        // Proportional scaling: remainingFrac = (rodMax - rodDmg) / rodMax;
        // carrot-stick damage = cosMax - round(cosMax * remainingFrac), clamped to
        // [0, cosMax - 1] so the result always keeps at least one use.
        ItemStack result = new ItemStack(Items.field_151146_bM);
        int rodMax = Items.field_151112_aM.func_77612_l();
        int cosMax = Items.field_151146_bM.func_77612_l();
        if (rodMax > 0 && cosMax > 0) {
            // Remaining rod durability is floored at 1. Example: rodMax 64, damage 48, cosMax 25
            // gives 16/64 = 0.25, round(6.25) = 6 remaining, so damage 19.
            double remainingFrac = (double) Math.max(1, rodMax - rod.func_77960_j()) / rodMax;
            int remainingDurability = Math.max(1, (int) Math.round(remainingFrac * cosMax));
            int newDamage = cosMax - remainingDurability;
            result.func_77964_b(Math.max(0, Math.min(cosMax - 1, newDamage)));
        }
        return result;
    }

    @Override
    public int func_77570_a() {
        // Two ingredients, the rod and the carrot.
        return 2;
    }

    @Override
    public ItemStack func_77571_b() {
        // Undamaged template. The real damage is set in func_77572_b.
        return new ItemStack(Items.field_151146_bM);
    }
}
