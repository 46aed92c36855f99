// Stand-in for Minecraft 1.7.10: net.minecraft.enchantment.EnchantmentData (no registry serves it); only what this mod uses.
package net.minecraft.enchantment;

public class EnchantmentData {
    public final Enchantment field_76302_b;
    public final int field_76303_c;

    public EnchantmentData(Enchantment enchantment, int level) {
        this.field_76302_b = enchantment;
        this.field_76303_c = level;
    }
}
