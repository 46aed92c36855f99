// Stand-in for Minecraft 1.7.10: net.minecraft.potion.PotionHelper (no registry serves it); only what this mod uses.
package net.minecraft.potion;

public class PotionHelper {
    /** The damage value after brewing in an ingredient; the stand-in knows no recipes, so it is unchanged. */
    public static int func_77913_a(int damage, String ingredient) {
        return damage;
    }

    /** The liquid colour of a potion damage value; the stand-in knows no effects, so it is the water colour. */
    public static int func_77915_a(int damage, boolean bypassCache) {
        return 3694022;
    }
}
