// Stand-in for Minecraft 1.7.10: net.minecraft.util.WeightedRandom (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.Random;

public class WeightedRandom {
    public static class Item {
        public int field_76292_a;

        public Item(int weight) {
            this.field_76292_a = weight;
        }
    }

    public static Item func_76274_a(Random random, Item[] items) {
        int total = 0;
        for (Item item : items) total += item.field_76292_a;
        if (total <= 0) throw new IllegalArgumentException();
        int pick = random.nextInt(total);
        for (Item item : items) {
            pick -= item.field_76292_a;
            if (pick < 0) return item;
        }
        return null;
    }
}
