/*
 * Cancels a player's interaction with an EntityCow only when the held stack is that one item and
 * the cow passes func_70631_g_; other interactions go through untouched.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.passive.EntityCow;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

/**
 * Stops players from milking baby cows with a bucket.
 */
public final class MilkBabyFix {

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent e) {
        if (!(e.target instanceof EntityCow) || e.entityPlayer == null) {
            return;
        }
        ItemStack held = e.entityPlayer.func_70694_bm();
        // An empty hand gives a null stack, so it returns before calling func_77973_b on it.
        if (held == null || held.func_77973_b() != Items.field_151133_ar) {
            return;
        }
        if (((EntityCow) e.target).func_70631_g_()) {
            e.setCanceled(true);
        }
    }
}
