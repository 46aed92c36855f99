// Stand-in for Minecraft 1.7.10: net.minecraft.item.EnumAction (no registry serves it); only what this mod uses.
package net.minecraft.item;

public enum EnumAction {
    none, eat, drink, block, bow;
}
