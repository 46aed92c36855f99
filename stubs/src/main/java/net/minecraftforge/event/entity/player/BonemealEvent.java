// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.BonemealEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class BonemealEvent extends PlayerEvent {
}
