// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.ShapelessRecipes (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Ingredients in any place; damage 32767 matches any damage. */
public class ShapelessRecipes implements IRecipe {
    private final ItemStack field_77580_a;
    public final List field_77579_b;

    public ShapelessRecipes(ItemStack output, List items) {
        this.field_77580_a = output;
        this.field_77579_b = items;
    }

    /**
     * There is no override of the recipe size here, so the interface default of 0 applies, unlike
     * Minecraft, where it is the ingredient count.
     */
    @Override
    public ItemStack func_77571_b() {
        return field_77580_a;
    }

    @Override
    public boolean func_77569_a(InventoryCrafting grid, World world) {
        List left = new ArrayList(field_77579_b);
        for (int i = 0; i < grid.func_70302_i_(); i++) {
            ItemStack found = grid.func_70301_a(i);
            if (found == null) continue;
            boolean matched = false;
            for (Object o : left) {
                ItemStack wanted = (ItemStack) o;
                if (found.func_77973_b() == wanted.func_77973_b()
                        && (wanted.func_77960_j() == 32767 || found.func_77960_j() == wanted.func_77960_j())) {
                    matched = true;
                    left.remove(o);
                    break;
                }
            }
            if (!matched) return false;
        }
        return left.isEmpty();
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting grid) {
        return field_77580_a.func_77946_l();
    }
}
