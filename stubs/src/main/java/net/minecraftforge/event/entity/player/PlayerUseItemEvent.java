// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerUseItemEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class PlayerUseItemEvent extends PlayerEvent {
    public static class Finish extends PlayerUseItemEvent {
    }

}
