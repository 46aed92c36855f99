// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.EnderTeleportEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.EntityLivingBase;

/** Fired when an enderman or an ender pearl teleports an entity. */
@Cancelable
public class EnderTeleportEvent extends LivingEvent {
    public double targetX;
    public double targetY;
    public double targetZ;

    public EnderTeleportEvent(EntityLivingBase entity, double targetX, double targetY, double targetZ,
            float attackDamage) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }
}
