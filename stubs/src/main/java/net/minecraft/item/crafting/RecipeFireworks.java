// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.RecipeFireworks (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A special recipe; the stand-in matches nothing. */
public class RecipeFireworks implements IRecipe {
    @Override
    public boolean func_77569_a(InventoryCrafting grid, World world) {
        return false;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting grid) {
        return null;
    }

    @Override
    public ItemStack func_77571_b() {
        return null;
    }
}
