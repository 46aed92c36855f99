// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.EntityStruckByLightningEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.Entity;

/** Fired when lightning strikes an entity. */
@Cancelable
public class EntityStruckByLightningEvent extends EntityEvent {
    public EntityStruckByLightningEvent(Entity entity) {
        super(entity);
    }
}
