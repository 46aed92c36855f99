// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemEnderEye (no registry serves it); only what this mod uses.
package net.minecraft.item;

public class ItemEnderEye extends Item {
}
