// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemPotion (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemPotion extends Item {
}
