// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemPotion (no registry serves it); only what this mod uses.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

/** A potion; the stand-in knows no brewing data, so a potion has no effects. */
public class ItemPotion extends Item {
    public List func_77832_l(ItemStack stack) {
        return new ArrayList();
    }

    public List func_77834_f(int damage) {
        return new ArrayList();
    }

    public int func_77620_a(int damage) {
        return net.minecraft.potion.PotionHelper.func_77915_a(damage, false);
    }

    public static boolean func_77831_g(int meta) {
        return (meta & 16384) != 0;
    }
}
