/*
 * Replaces MerchantRecipeList's recipe lookup so that an offer matches a trade only when item,
 * count and damage metadata all fit, with Short.MAX_VALUE in a recipe acting as a wildcard. The
 * instance itself is cast to a List. func_77203_a chooses which recipes to test, btb$matches
 * checks one recipe, and btb$metaMatches compares the metadata of each item.
 */
package com.talvatra.mc17101.mixin;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.village.MerchantRecipe;
import net.minecraft.village.MerchantRecipeList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(MerchantRecipeList.class)
public abstract class MixinMerchantRecipeListMeta {

    /**
     * @reason Match trades by damage metadata, with 32767 as a wildcard.
     */
    @Overwrite
    public MerchantRecipe func_77203_a(ItemStack offered1, ItemStack offered2, int index) {
        List<MerchantRecipe> recipes = (List<MerchantRecipe>) (Object) this;
        // An index from 1 to size-1 checks only that recipe and returns null on a mismatch. An
        // index of 0, a negative index or one out of range scans all recipes and returns the first
        // match.
        if (index > 0 && index < recipes.size()) {
            MerchantRecipe recipe = recipes.get(index);
            return btb$matches(offered1, offered2, recipe) ? recipe : null;
        }
        for (MerchantRecipe recipe : recipes) {
            if (btb$matches(offered1, offered2, recipe)) return recipe;
        }
        return null;
    }

    private static boolean btb$matches(ItemStack offered1, ItemStack offered2, MerchantRecipe recipe) {
        ItemStack buy1 = recipe.func_77394_a();
        // The first offered stack must have the same item, a matching meta and at least the
        // recipe's count, so offering 5 against a need of 3 passes.
        if (offered1 == null ||
            offered1.func_77973_b() != buy1.func_77973_b() ||
            !btb$metaMatches(offered1, buy1) ||
            offered1.field_77994_a < buy1.field_77994_a) {
            return false;
        }
        // When recipe.func_77398_c() is false, only a null second offer matches; when it is true,
        // the second stack is checked the same way as the first.
        if (!recipe.func_77398_c()) return offered2 == null;
        ItemStack buy2 = recipe.func_77396_b();
        return offered2 != null &&
               offered2.func_77973_b() == buy2.func_77973_b() &&
               btb$metaMatches(offered2, buy2) &&
               offered2.field_77994_a >= buy2.field_77994_a;
    }

    private static boolean btb$metaMatches(ItemStack offered, ItemStack wanted) {
        // Only the recipe side is a wildcard: a wanted meta of 32767 accepts any offered meta, but
        // an offered 32767 matches only a wanted 32767.
        return wanted.func_77960_j() == Short.MAX_VALUE ||
               offered.func_77960_j() == wanted.func_77960_j();
    }
}
