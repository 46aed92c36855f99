package com.talvatra.mc17101.handler.bugfix.portal;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Seeds the per-world PortalRegistry from each player's NBT link history on
 * login.
 */
public final class PortalRegistryLoginSeeder {

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are seeded.
        if (event.player instanceof EntityPlayerMP) {
            PortalLinkManager.seedRegistryFromHistory((EntityPlayerMP) event.player);
        }
    }
}
