// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.CraftingManager (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** The crafting recipes (a list; of the vanilla recipes only those the mod's recipe fixes look for). */
public class CraftingManager {
    private static final CraftingManager field_77598_a = new CraftingManager();
    private final List field_77597_b = new ArrayList();

    /** The game's recipes for doors, stairs, smooth sandstone, the carrot on a stick and the nether brick fence. */
    private CraftingManager() {
        ItemStack planks = new ItemStack(Blocks.field_150344_f, 1, 32767), oak = new ItemStack(Blocks.field_150344_f, 1, 0);
        ItemStack iron = new ItemStack(Items.field_151042_j), cobble = new ItemStack(Blocks.field_150347_e, 1, 32767);
        ItemStack sand = new ItemStack(Blocks.field_150322_A, 1, 32767), brick = new ItemStack(Blocks.field_150385_bj, 1, 32767);
        field_77597_b.add(new ShapedRecipes(2, 3, new ItemStack[] {planks, planks, planks, planks, planks, planks}, new ItemStack(Items.field_151135_aq)));
        field_77597_b.add(new ShapedRecipes(2, 3, new ItemStack[] {iron, iron, iron, iron, iron, iron}, new ItemStack(Items.field_151139_aw)));
        field_77597_b.add(new ShapedRecipes(3, 3, new ItemStack[] {oak, null, null, oak, oak, null, oak, oak, oak}, new ItemStack(Blocks.field_150476_ad, 4)));
        field_77597_b.add(new ShapedRecipes(3, 3, new ItemStack[] {cobble, null, null, cobble, cobble, null, cobble, cobble, cobble}, new ItemStack(Blocks.field_150446_ar, 4)));
        field_77597_b.add(new ShapedRecipes(2, 2, new ItemStack[] {sand, sand, sand, sand}, new ItemStack(Blocks.field_150322_A, 4, 2)));
        field_77597_b.add(new ShapedRecipes(2, 2, new ItemStack[] {new ItemStack(Items.field_151112_aM), null, null, new ItemStack(Items.field_151172_bF)}, new ItemStack(Items.field_151146_bM)));
        field_77597_b.add(new ShapedRecipes(3, 2, new ItemStack[] {brick, brick, brick, brick, brick, brick}, new ItemStack(Blocks.field_150386_bk, 6)));
    }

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
