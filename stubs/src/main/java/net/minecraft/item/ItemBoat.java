// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemBoat (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemBoat extends Item {
}
