// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemStack (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemStack {
}
