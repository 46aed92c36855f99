// Stand-in for Minecraft Forge: net.minecraftforge.client.event.RenderPlayerEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.event.entity.player.PlayerEvent;

public class RenderPlayerEvent extends PlayerEvent {
    public static class Pre extends RenderPlayerEvent {
    }

}
