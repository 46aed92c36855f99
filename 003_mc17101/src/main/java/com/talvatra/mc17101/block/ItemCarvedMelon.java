package com.talvatra.mc17101.block;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** Item form of the carved melon: placed like a block and, like a pumpkin, worn as a helmet. */
public final class ItemCarvedMelon extends ItemBlock {

    /** Armour type 0 is the helmet slot. */
    private static final int ARMOR_TYPE_HELMET = 0;

    public ItemCarvedMelon(Block block) {
        super(block);
    }

    @Override
    public boolean isValidArmor(ItemStack stack, int armorType, Entity entity) {
        return armorType == ARMOR_TYPE_HELMET;
    }
}
