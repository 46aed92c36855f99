package com.talvatra.mc17101.core;

import com.talvatra.mc17101.block.ModBlocks;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * An enderman head or a carved melon worn on the head hides the player from endermen, as a
 * carved pumpkin does: looking at them no longer angers them.
 */
public final class EndermanDisguise {

    /** Armour index 3 is the helmet. */
    private static final int HELMET_SLOT = 3;

    private EndermanDisguise() {
    }

    /** True when the player's helmet slot holds an enderman head or a carved melon. */
    public static boolean isWorn(EntityPlayer player) {
        if (player == null) return false;
        ItemStack helmet = player.field_71071_by.func_70440_f(HELMET_SLOT);
        return isEndermanHead(helmet) || isCarvedMelon(helmet);
    }

    public static boolean isEndermanHead(ItemStack stack) {
        return isBlockItem(stack, ModBlocks.ENDERMAN_HEAD);
    }

    public static boolean isCarvedMelon(ItemStack stack) {
        return isBlockItem(stack, ModBlocks.CARVED_MELON);
    }

    private static boolean isBlockItem(ItemStack stack, Block block) {
        return stack != null && block != null && stack.func_77973_b() != null
                && stack.func_77973_b() == Item.func_150898_a(block);
    }
}
