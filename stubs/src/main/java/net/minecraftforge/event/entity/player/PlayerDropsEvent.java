// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerDropsEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingDropsEvent;

public class PlayerDropsEvent extends LivingDropsEvent {
}
