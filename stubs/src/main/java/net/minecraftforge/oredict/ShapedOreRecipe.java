// Stand-in for Minecraft Forge: net.minecraftforge.oredict.ShapedOreRecipe (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import net.minecraft.item.crafting.IRecipe;

public class ShapedOreRecipe implements IRecipe {
}
