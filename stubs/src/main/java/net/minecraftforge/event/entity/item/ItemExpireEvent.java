// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.item.ItemExpireEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.item;

import net.minecraftforge.event.entity.EntityEvent;

public class ItemExpireEvent extends EntityEvent {
}
