// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderWorldLastEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class RenderWorldLastEvent extends Event {
    public float partialTicks;
}
