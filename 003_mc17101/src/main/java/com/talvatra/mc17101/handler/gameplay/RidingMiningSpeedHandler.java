/*
 * Triples a player's block-breaking speed while func_70115_ae is true, and leaves it unchanged
 * otherwise.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class RidingMiningSpeedHandler {

    private static final float MINING_SPEED_MULTIPLIER = 3.0F;

    @SubscribeEvent
    public void onPlayerMine(PlayerEvent.BreakSpeed event) {
        EntityPlayer player = event.entityPlayer;
        if (player == null) return;

        // Apply the 3x mining multiplier whenever the player is riding
        // something. func_70115_ae = isRiding.
        if (player.func_70115_ae()) {
            // This scales the speed as it reaches this handler, including changes from earlier
            // listeners; for example, 1.5 becomes 4.5.
            event.newSpeed *= MINING_SPEED_MULTIPLIER;
        }
    }
}
