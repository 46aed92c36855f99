// Stand-in for Minecraft Forge: net.minecraftforge.client.event.EntityViewRenderEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class EntityViewRenderEvent extends Event {
    public static class FogColors extends EntityViewRenderEvent {
    }

    public static class FogDensity extends EntityViewRenderEvent {
    }

}
