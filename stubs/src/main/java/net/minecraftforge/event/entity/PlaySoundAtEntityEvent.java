// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.PlaySoundAtEntityEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.Entity;

/** Fired when a sound is played at an entity; handlers may change the name. */
@Cancelable
public class PlaySoundAtEntityEvent extends EntityEvent {
    public String name;

    public PlaySoundAtEntityEvent(Entity entity, String name) {
        super(entity);
        this.name = name;
    }
}
