// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.RecipesMapExtending (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

public class RecipesMapExtending extends ShapedRecipes {
    public RecipesMapExtending() {
        super(3, 3, new ItemStack[9], null);
    }
}
