// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    public static class LivingUpdateEvent extends LivingEvent {
    }

}
