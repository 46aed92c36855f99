// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemReed (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemReed extends Item {
    public ItemReed(Block block) {
    }
}
