// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.CraftingManager (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** The crafting recipes (a list; the stand-in adds no vanilla recipes). */
public class CraftingManager {
    private static final CraftingManager field_77598_a = new CraftingManager();
    private final List field_77597_b = new ArrayList();

    public static CraftingManager func_77594_a() {
        return field_77598_a;
    }

    public List func_77592_b() {
        return field_77597_b;
    }

    /** The result of the first recipe matching the grid, or null. */
    public ItemStack func_82787_a(InventoryCrafting grid, World world) {
        for (Object o : field_77597_b) {
            IRecipe recipe = (IRecipe) o;
            if (recipe.func_77569_a(grid, world)) return recipe.func_77572_b(grid);
        }
        return null;
    }
}
