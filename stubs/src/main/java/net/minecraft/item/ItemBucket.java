// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemBucket (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBucket extends Item {
    public ItemBucket(Block contents) {
        this.field_77777_bU = 1;
    }
}
