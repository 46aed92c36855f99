// Stand-in for Minecraft 1.7.10: net.minecraft.village.MerchantRecipeList (no registry serves it); only what this mod uses.
package net.minecraft.village;

public class MerchantRecipeList {
}
