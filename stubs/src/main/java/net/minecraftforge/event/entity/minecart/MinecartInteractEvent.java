// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.minecart.MinecartInteractEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.minecart;

import net.minecraftforge.event.entity.EntityEvent;

public class MinecartInteractEvent extends EntityEvent {
}
