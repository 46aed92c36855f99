// Stand-in for Minecraft Forge: net.minecraftforge.client.event.TextureStitchEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.renderer.texture.TextureMap;

public class TextureStitchEvent extends Event {
    public TextureMap map;

    public static class Post extends TextureStitchEvent {
    }

    public static class Pre extends TextureStitchEvent {
    }

}
