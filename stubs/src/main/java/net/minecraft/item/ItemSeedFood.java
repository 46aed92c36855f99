// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemSeedFood (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemSeedFood extends ItemFood {
    public ItemSeedFood(int healAmount, float saturation, Block crop, Block soil) {
        super(healAmount, saturation, false);
    }
}
