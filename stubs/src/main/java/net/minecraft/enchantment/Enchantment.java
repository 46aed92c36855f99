// Stand-in for Minecraft 1.7.10: net.minecraft.enchantment.Enchantment (no registry serves it); only what this mod uses.
package net.minecraft.enchantment;

public class Enchantment {
}
