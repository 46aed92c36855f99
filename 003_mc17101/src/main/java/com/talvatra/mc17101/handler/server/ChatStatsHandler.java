package com.talvatra.mc17101.handler.server;

import com.talvatra.mc17101.core.PlayerActionStats;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraftforge.event.ServerChatEvent;

/**
 * Listens for server-side chat events and forwards each message to the stats counter.
 *
 * <p>{@link ServerChatEvent} is fired on the server when a player sends a chat
 * message, before it is broadcast.
 *
 * <p><b>Priority.</b>  Set to {@link EventPriority#LOWEST} so that stats are
 * recorded after other handlers have run.
 */
public final class ChatStatsHandler {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerChat(ServerChatEvent event) {
        // receiveCanceled is not set, so a message cancelled by an earlier handler never arrives
        // here and is not counted.
        PlayerActionStats.recordChatMessage(event.player);
    }
}
