// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.ShapedRecipes (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** A pattern of width x height stacks (null for empty); damage 32767 matches any damage. */
public class ShapedRecipes implements IRecipe {
    public final int field_77576_b;
    public final int field_77577_c;
    public final ItemStack[] field_77574_d;
    private ItemStack field_77575_e;

    public ShapedRecipes(int width, int height, ItemStack[] items, ItemStack output) {
        this.field_77576_b = width;
        this.field_77577_c = height;
        this.field_77574_d = items;
        this.field_77575_e = output;
    }

    /**
     * There is no override of the recipe size here, so the interface default of 0 applies, unlike
     * Minecraft, where a shaped recipe reports width times height.
     */
    @Override
    public ItemStack func_77571_b() {
        return field_77575_e;
    }

    @Override
    public boolean func_77569_a(InventoryCrafting grid, World world) {
        for (int x = 0; x <= 3 - field_77576_b; x++) {
            for (int y = 0; y <= 3 - field_77577_c; y++) {
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
            }
        }
        return false;
    }

    private boolean matches(InventoryCrafting grid, int offsetX, int offsetY, boolean mirrored) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                int px = x - offsetX, py = y - offsetY;
                ItemStack wanted = null;
                if (px >= 0 && py >= 0 && px < field_77576_b && py < field_77577_c) {
                    wanted = field_77574_d[mirrored ? field_77576_b - px - 1 + py * field_77576_b : px + py * field_77576_b];
                }
                ItemStack found = grid.func_70463_b(x, y);
                if (found == null && wanted == null) continue;
                if (found == null || wanted == null || wanted.func_77973_b() != found.func_77973_b()) return false;
                if (wanted.func_77960_j() != 32767 && wanted.func_77960_j() != found.func_77960_j()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting grid) {
        return func_77571_b().func_77946_l();
    }
}
