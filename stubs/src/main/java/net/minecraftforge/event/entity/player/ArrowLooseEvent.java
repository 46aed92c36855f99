// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.ArrowLooseEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class ArrowLooseEvent extends PlayerEvent {
}
