// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderGameOverlayEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public static enum ElementType {
        ALL, BOSSHEALTH, HOTBAR;
    }

    public static class Post extends RenderGameOverlayEvent {
    }

    public static class Pre extends RenderGameOverlayEvent {
    }

    public static class Text extends RenderGameOverlayEvent {
    }

}
