// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemMultiTexture (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemMultiTexture extends ItemBlock {
    protected final Block field_150941_b;
    protected final String[] field_150942_c;

    public ItemMultiTexture(Block block, Block iconBlock, String[] names) {
        super(block);
        this.field_150941_b = iconBlock;
        this.field_150942_c = names;
    }
}
