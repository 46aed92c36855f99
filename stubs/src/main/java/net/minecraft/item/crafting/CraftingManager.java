// Stand-in for Minecraft 1.7.10: net.minecraft.item.crafting.CraftingManager (no registry serves it); only what this mod uses.
package net.minecraft.item.crafting;

public class CraftingManager {
}
