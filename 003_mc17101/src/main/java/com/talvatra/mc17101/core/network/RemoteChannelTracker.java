/*
 * Tracks, on the client side only, whether the server has registered the mc17101 plugin channel. A
 * REGISTER event listing it sets a shared static flag; an UNREGISTER event listing it, or a
 * disconnect, clears the flag. Callers read the flag through the static getter.
 */
package com.talvatra.mc17101.core.network;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;

/** Remembers whether the joined server advertised the serverside BTB channel. */
public final class RemoteChannelTracker {
    /**
     * Volatile, so readers on other threads see the latest write.
     */
    private static volatile boolean serverHasBtbChannel;

    @SubscribeEvent
    public void onChannelRegistration(FMLNetworkEvent.CustomPacketRegistrationEvent<?> event) {
        if (event.side != Side.CLIENT) return;
        if ("REGISTER".equals(event.operation)) {
            if (event.registrations.contains("mc17101")) serverHasBtbChannel = true;
        } else if ("UNREGISTER".equals(event.operation)
                && event.registrations.contains("mc17101")) {
            serverHasBtbChannel = false;
        }
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        serverHasBtbChannel = false;
    }

    public static boolean serverHasBtbChannel() {
        return serverHasBtbChannel;
    }
}
