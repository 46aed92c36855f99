// Stand-in for Minecraft Forge: net.minecraftforge.client.event.GuiScreenEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    public static class ActionPerformedEvent extends GuiScreenEvent {
        public static class Pre extends GuiScreenEvent.ActionPerformedEvent {
        }

    }

    public static class DrawScreenEvent extends GuiScreenEvent {
        public static class Post extends GuiScreenEvent.DrawScreenEvent {
        }

        public static class Pre extends GuiScreenEvent.DrawScreenEvent {
        }

    }

    public static class InitGuiEvent extends GuiScreenEvent {
        public static class Post extends GuiScreenEvent.InitGuiEvent {
        }

    }

}
