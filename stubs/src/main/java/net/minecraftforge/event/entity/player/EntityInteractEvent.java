// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.EntityInteractEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class EntityInteractEvent extends PlayerEvent {
}
