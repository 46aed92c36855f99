// Stand-in for Minecraft Forge: net.minecraftforge.oredict.ShapedOreRecipe (no registry serves it); only what this mod uses.
package net.minecraftforge.oredict;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

/**
 * A shaped recipe whose ingredients may be ore names. Built from pattern rows followed by
 * character/ingredient pairs; an ore name becomes the list of its stacks.
 */
public class ShapedOreRecipe implements IRecipe {
    private final ItemStack output;
    private final Object[] input;
    private final int width;
    private final int height;

    public ShapedOreRecipe(ItemStack result, Object... recipe) {
        output = result;
        int idx = 0;
        if (idx < recipe.length && recipe[idx] instanceof Boolean) {
            idx++;
        }
        StringBuilder shape = new StringBuilder();
        int w = 0;
        int h = 0;
        if (idx < recipe.length && recipe[idx] instanceof String[]) {
            for (String row : (String[]) recipe[idx++]) {
                w = row.length();
                h++;
                shape.append(row);
            }
        } else {
            while (idx < recipe.length && recipe[idx] instanceof String) {
                String row = (String) recipe[idx++];
                w = row.length();
                h++;
                shape.append(row);
            }
        }
        width = w;
        height = h;
        Map<Character, Object> keys = new HashMap<>();
        for (; idx + 1 < recipe.length; idx += 2) {
            keys.put((Character) recipe[idx], ingredient(recipe[idx + 1]));
        }
        input = new Object[width * height];
        for (int i = 0; i < input.length && i < shape.length(); i++) {
            input[i] = keys.get(shape.charAt(i));
        }
    }

    static Object ingredient(Object in) {
        if (in instanceof ItemStack) {
            return in;
        }
        if (in instanceof Item) {
            return new ItemStack((Item) in);
        }
        if (in instanceof Block) {
            return new ItemStack((Block) in, 1, OreDictionary.WILDCARD_VALUE);
        }
        if (in instanceof String) {
            return OreDictionary.getOres((String) in);
        }
        throw new IllegalArgumentException("Invalid recipe ingredient: " + in);
    }

    /** The cells, row by row: an ItemStack, a list of stacks (ore name), or null. */
    public Object[] getInput() {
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
