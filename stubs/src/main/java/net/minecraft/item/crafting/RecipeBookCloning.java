// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.RecipeBookCloning (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

public class RecipeBookCloning implements IRecipe {
}
