/*
 * Turns a player's interaction with a cow into a milk bottle swap. It acts only when the held
 * stack's item is Items.field_151069_bo and func_70631_g_ is false for the cow. It then takes one
 * of that item, gives a new ModItems.MILK_BOTTLE stack and cancels the event.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.passive.EntityCow;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

public final class CowMilkBottleHandler {

    @SubscribeEvent
    public void onEntityInteract(EntityInteractEvent event) {
        // A missing player or target ends handling without cancelling, so other listeners still
        // see the event.
        if (event.entityPlayer == null || event.target == null) {
            return;
        }

        if (!(event.target instanceof EntityCow)) {
            return;
        }

        EntityCow cow = (EntityCow) event.target;
        EntityPlayer player = event.entityPlayer;
        ItemStack held = player.func_70694_bm();

        if (cow.func_70631_g_()) {
            return;
        }

        if (held == null || held.func_77973_b() != Items.field_151069_bo) {
            return;
        }

        // Only the server changes the inventory
        if (!player.field_70170_p.field_72995_K) {
            // When field_75098_d is set, no item is taken, but a milk bottle is still given.
            if (!player.field_71075_bZ.field_75098_d) {
                held.field_77994_a--;
                // A count of zero or less clears the slot at field_70461_c, so no empty stack
                // stays held.
                if (held.field_77994_a <= 0) {
                    player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
                }
            }

            ItemStack milk = new ItemStack(ModItems.MILK_BOTTLE);
            // If func_70441_a returns false, the bottle goes to func_71019_a instead, so it is
            // never lost.
            if (!player.field_71071_by.func_70441_a(milk)) {
                player.func_71019_a(milk, false);
            }
        }

        // This runs on both sides, so the event is cancelled on the client as well.
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
    }
}
