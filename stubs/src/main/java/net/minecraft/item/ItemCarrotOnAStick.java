// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemCarrotOnAStick (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemCarrotOnAStick extends Item {
}
