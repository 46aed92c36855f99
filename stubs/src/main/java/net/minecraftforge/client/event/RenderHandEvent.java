// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderHandEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;

@Cancelable
public class RenderHandEvent extends Event {
    public float partialTicks;
}
