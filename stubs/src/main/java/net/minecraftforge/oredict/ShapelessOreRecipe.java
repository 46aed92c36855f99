// Stand-in for Minecraft Forge: net.minecraftforge.oredict.ShapelessOreRecipe (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import net.minecraft.item.crafting.IRecipe;

public class ShapelessOreRecipe implements IRecipe {
}
