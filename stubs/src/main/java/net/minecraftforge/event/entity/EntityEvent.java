// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.EntityEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity;

import cpw.mods.fml.common.eventhandler.Event;

public class EntityEvent extends Event {
    public static class EntityConstructing extends EntityEvent {
    }

}
