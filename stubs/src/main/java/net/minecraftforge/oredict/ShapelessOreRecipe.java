// Stand-in for Minecraft Forge: net.minecraftforge.oredict.ShapelessOreRecipe (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import java.util.ArrayList;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/** A shapeless recipe whose ingredients may be ore names (an ore name becomes the list of its stacks). */
public class ShapelessOreRecipe implements IRecipe {
    private ItemStack output;
    private final ArrayList<Object> input = new ArrayList<>();

    /** The ingredients: ItemStacks and lists of stacks (ore names). */
    public ArrayList<Object> getInput() {
        return input;
    }

    public ItemStack func_77571_b() {
        return output;
    }

    /** Plain stand-in: the grid is not matched. */
    public boolean func_77569_a(InventoryCrafting inv, World world) {
        return false;
    }

    public ItemStack func_77572_b(InventoryCrafting inv) {
        return output == null ? null : output.func_77946_l();
    }
}
