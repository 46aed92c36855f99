// Stand-in for Minecraft Forge: net.minecraftforge.client.event.TextureStitchEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class TextureStitchEvent extends Event {
    public static class Post extends TextureStitchEvent {
    }

    public static class Pre extends TextureStitchEvent {
    }

}
