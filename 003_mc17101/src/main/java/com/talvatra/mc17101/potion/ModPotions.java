package com.talvatra.mc17101.potion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

/**
 * The mod's own potions, held in the vanilla potion item's damage value. Drinkable forms use
 * 30001-30013; a splash form is the drinkable value plus {@link #SPLASH_OFFSET}. Carbonated and
 * springy are bases without an effect and have no splash form.
 */
public final class ModPotions {

    public static final int FIRST = 30001;
    public static final int LAST = 30013;
    public static final int SPLASH_OFFSET = 1000;

    /** Ticks per second. */
    private static final int SECONDS = 20;

    private static final Potion[] EFFECT = new Potion[LAST - FIRST + 1];
    private static final int[] DURATION = new int[EFFECT.length];
    private static final int[] LEVEL = new int[EFFECT.length];
    private static final int[] COLOR = new int[EFFECT.length];
    private static final String[] NAME = new String[EFFECT.length];

    static {
        define(30001, null, 0, 0, 0x0C0CDE, "carbonated");
        define(30002, Potion.field_76422_e, 180, 0, 0xD9C043, "haste");
        define(30003, Potion.field_76422_e, 480, 0, 0xD9C043, "haste");
        define(30004, Potion.field_76422_e, 120, 1, 0xD9C043, "haste");
        define(30005, Potion.field_76438_s, 90, 0, 0x587653, "hunger");
        define(30006, Potion.field_76438_s, 240, 0, 0x587653, "hunger");
        define(30007, Potion.field_76438_s, 45, 1, 0x587653, "hunger");
        define(30008, null, 0, 0, 0x82C275, "springy");
        define(30009, Potion.field_76430_j, 180, 0, 0x53D858, "grasshop");
        define(30010, Potion.field_76430_j, 480, 0, 0x53D858, "grasshop");
        define(30011, Potion.field_76430_j, 90, 1, 0x53D858, "grasshop");
        define(30012, Potion.field_76440_q, 30, 0, 0x1F1F23, "blindness");
        define(30013, Potion.field_76440_q, 75, 0, 0x1F1F23, "blindness");
    }

    private ModPotions() {
    }

    private static void define(int meta, Potion effect, int seconds, int level, int color, String name) {
        int i = meta - FIRST;
        EFFECT[i] = effect;
        DURATION[i] = seconds * SECONDS;
        LEVEL[i] = level;
        COLOR[i] = color;
        NAME[i] = "potion." + name + ".name";
    }

    /** A drinkable custom potion value. */
    public static boolean isDrinkable(int meta) {
        return meta >= FIRST && meta <= LAST;
    }

    /** A splash custom potion value; the effectless bases have none. */
    public static boolean isSplashCustom(int meta) {
        int base = meta - SPLASH_OFFSET;
        return isDrinkable(base) && EFFECT[base - FIRST] != null;
    }

    /** The drinkable value behind a custom value, or -1 for any other value. */
    private static int index(int meta) {
        if (isDrinkable(meta)) return meta - FIRST;
        if (isSplashCustom(meta)) return meta - SPLASH_OFFSET - FIRST;
        return -1;
    }

    /** Every custom potion value, drinkable forms first, for the creative tabs. */
    public static int[] creativeOrder() {
        List<Integer> order = new ArrayList<>();
        for (int meta = FIRST; meta <= LAST; meta++) order.add(meta);
        for (int meta = FIRST; meta <= LAST; meta++) {
            if (isSplashCustom(meta + SPLASH_OFFSET)) order.add(meta + SPLASH_OFFSET);
        }
        int[] out = new int[order.size()];
        for (int i = 0; i < out.length; i++) out[i] = order.get(i);
        return out;
    }

    /** The liquid colour as RGB, or -1 when vanilla decides. */
    public static int color(int meta) {
        int i = index(meta);
        return i < 0 ? -1 : COLOR[i];
    }

    /**
     * A fresh list of the potion's effects (empty for the bases), or null when the value is not
     * a custom potion. The splash form carries the same effect as the drinkable one.
     */
    public static List<PotionEffect> effects(int meta) {
        int i = index(meta);
        if (i < 0) return null;
        List<PotionEffect> list = new ArrayList<>();
        if (EFFECT[i] != null) list.add(new PotionEffect(EFFECT[i].field_76415_H, DURATION[i], LEVEL[i]));
        return list;
    }

    /** The translation key of the potion's name, or null when the value is not custom. */
    public static String nameKey(int meta) {
        int i = index(meta);
        return i < 0 ? null : NAME[i];
    }

    /**
     * True for the ingredients only the custom recipes use: diamond nugget, gold ingot, rotten
     * flesh, slimeball, grass and ink sac.
     */
    public static boolean isCustomBrewIngredient(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return false;
        return CustomBrewing.isIngredient(stack.func_77973_b(), stack.func_77960_j());
    }
}
