// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSeeds (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemSeeds extends Item {
    private final Block field_150925_a;
    private final Block field_77838_b;

    public ItemSeeds(Block crop, Block soil) {
        this.field_150925_a = crop;
        this.field_77838_b = soil;
    }
}
