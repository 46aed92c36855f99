// Stand-in for Minecraft 1.7.10: net.minecraft.village.MerchantRecipeList (no registry serves it); only what this mod uses.
package net.minecraft.village;

import java.util.ArrayList;

import net.minecraft.item.ItemStack;

public class MerchantRecipeList extends ArrayList {
    public MerchantRecipe func_77203_a(ItemStack offered1, ItemStack offered2, int index) {
        return null;
    }
}
