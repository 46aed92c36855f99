// Stand-in for Minecraft Forge: net.minecraftforge.client.event.FOVUpdateEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class FOVUpdateEvent extends Event {
    public float newfov;
}
