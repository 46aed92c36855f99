// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSeeds (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemSeeds extends Item {
    public ItemSeeds(Block crop, Block soil) {
    }
}
