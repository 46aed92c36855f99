// Stand-in for Minecraft Forge: net.minecraftforge.event.ServerChatEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.player.EntityPlayerMP;

/** Fired when the server receives a chat line from a player; cancelling drops it. */
@Cancelable
public class ServerChatEvent extends Event {
    public final String message;
    public final EntityPlayerMP player;

    public ServerChatEvent(EntityPlayerMP player, String message) {
        this.player = player;
        this.message = message;
    }
}
