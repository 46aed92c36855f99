// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.FurnaceRecipes (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

/** The smelting results by input stack (the stand-in adds no vanilla ones); damage 32767 matches any damage. */
public class FurnaceRecipes {
    private static final FurnaceRecipes field_77606_a = new FurnaceRecipes();
    private final Map field_77604_b = new HashMap();
    private final Map field_77605_c = new HashMap();

    public static FurnaceRecipes func_77602_a() {
        return field_77606_a;
    }

    public Map func_77599_b() {
        return field_77604_b;
    }

    public ItemStack func_151395_a(ItemStack input) {
        for (Object o : field_77604_b.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (matches(input, (ItemStack) e.getKey())) return (ItemStack) e.getValue();
        }
        return null;
    }

    public float func_151398_b(ItemStack output) {
        for (Object o : field_77605_c.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (matches(output, (ItemStack) e.getKey())) return (Float) e.getValue();
        }
        return 0.0F;
    }

    private static boolean matches(ItemStack stack, ItemStack key) {
        return stack != null && key.func_77973_b() == stack.func_77973_b()
                && (key.func_77960_j() == 32767 || key.func_77960_j() == stack.func_77960_j());
    }
}
