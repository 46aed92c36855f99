// Stand-in for Minecraft Forge: net.minecraftforge.event.ServerChatEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event;

import cpw.mods.fml.common.eventhandler.Event;

public class ServerChatEvent extends Event {
}
