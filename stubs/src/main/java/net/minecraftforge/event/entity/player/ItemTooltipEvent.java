// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.ItemTooltipEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent extends PlayerEvent {
}
