// Stand-in for Minecraft 1.7.10: net.minecraft.util.WeightedRandomChestContent (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.Random;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityDispenser;

public class WeightedRandomChestContent extends WeightedRandom.Item {
    public ItemStack field_76297_b;
    public int field_76295_d;
    public int field_76296_e;

    public WeightedRandomChestContent(Item item, int damage, int min, int max, int weight) {
        super(weight);
        this.field_76297_b = new ItemStack(item, 1, damage);
        this.field_76295_d = min;
        this.field_76296_e = max;
    }

    public WeightedRandomChestContent(ItemStack stack, int min, int max, int weight) {
        super(weight);
        this.field_76297_b = stack;
        this.field_76295_d = min;
        this.field_76296_e = max;
    }

    public static void func_150706_a(Random random, WeightedRandomChestContent[] contents, TileEntityDispenser dispenser,
            int count) {
        func_76293_a(random, contents, dispenser, count);
    }

    /** Puts count weighted picks into random slots of the inventory; each pick gives the stacks of its entry. */
    public static void func_76293_a(Random random, WeightedRandomChestContent[] contents, IInventory inventory, int count) {
        for (int i = 0; i < count; i++) {
            WeightedRandomChestContent entry = (WeightedRandomChestContent) WeightedRandom.func_76274_a(random, contents);
            for (ItemStack stack : entry.generateChestContent(random, inventory)) {
                inventory.func_70299_a(random.nextInt(inventory.func_70302_i_()), stack);
            }
        }
    }

    /** The stacks one pick of this entry gives: min..max items, split into stacks of the item's stack size. */
    protected ItemStack[] generateChestContent(Random random, IInventory inventory) {
        int total = field_76295_d + random.nextInt(field_76296_e - field_76295_d + 1);
        int max = Math.max(1, field_76297_b.func_77976_d());
        ItemStack[] stacks = new ItemStack[(total + max - 1) / max];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = field_76297_b.func_77946_l();
            stacks[i].field_77994_a = Math.min(max, total - i * max);
        }
        return stacks;
    }
}
