// Stand-in for Minecraft 1.7.10: net.minecraft.potion.PotionHelper (no registry serves it); only what this mod uses.
package net.minecraft.potion;

public class PotionHelper {
}
