/*
 * Cancels a player's interaction when the target is an EntityCow for which func_70631_g_() is true
 * and the player holds Items.field_151133_ar. It also cancels when the target is an
 * EntityMooshroom with func_70631_g_() true and the player holds Items.field_151054_z. Any other
 * interaction passes through untouched.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.passive.EntityMooshroom;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

/** Prevent baby cows and mooshrooms from being milked. */
public final class MilkBabyFix {

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent e) {
        // Empty hands and missing participants pass through without cancelling.
        if (e.target == null) return;
        if (e.entityPlayer == null) return;

        ItemStack held = e.entityPlayer.func_70694_bm();
        if (held == null) return;

        if (e.target instanceof EntityCow) {
            EntityCow cow = (EntityCow) e.target;
            if (cow.func_70631_g_() && held.func_77973_b() == Items.field_151133_ar) {
                e.setCanceled(true);
                return;
            }
        }

        // A target that passes both instanceof checks is tested against both items, so either item
        // cancels for it.
        if (e.target instanceof EntityMooshroom) {
            EntityMooshroom shroom = (EntityMooshroom) e.target;
            if (shroom.func_70631_g_() && held.func_77973_b() == Items.field_151054_z) {
                e.setCanceled(true);
                return;
            }
        }
    }
}
