// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSlab (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemSlab extends ItemBlock {
    public ItemSlab(Block block) {
        super(block);
    }
}
