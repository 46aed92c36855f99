// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingFallEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.EntityLivingBase;

/** Fired when a living entity lands; handlers may change the distance. */
@Cancelable
public class LivingFallEvent extends LivingEvent {
    public float distance;

    public LivingFallEvent(EntityLivingBase entity, float distance) {
        super(entity);
        this.distance = distance;
    }
}
