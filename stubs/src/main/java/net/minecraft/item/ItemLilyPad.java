// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemLilyPad (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemLilyPad extends ItemBlock {
    public ItemLilyPad(Block block) {
        super(block);
    }
}
