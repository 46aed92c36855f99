/*
 * Adds 1 to the StatList.field_75929_E entry for an item's id. It does this only on the server and
 * only for real EntityPlayerMP players; fake players, client worlds and null items are ignored.
 */
package com.talvatra.mc17101.core;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;
import net.minecraftforge.common.util.FakePlayer;

public final class VanillaUseStatHelper {

    private VanillaUseStatHelper() {}

    public static void increment(EntityPlayer player, Item item) {
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer) {
            return;
        }
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K || item == null) {
            return;
        }

        int itemId = Item.func_150891_b(item);
        // Guards the array index: an id below 0 or past the array's end, or an empty slot, records
        // nothing.
        if (itemId >= 0 && itemId < StatList.field_75929_E.length) {
            StatBase statistic = StatList.field_75929_E[itemId];
            if (statistic != null) {
                ((EntityPlayerMP) player).func_71064_a(statistic, 1);
            }
        }
    }
}
