// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingAttackEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

import cpw.mods.fml.common.eventhandler.Cancelable;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;

/** Fired when a living entity is attacked, before armour; cancelling stops the attack. */
@Cancelable
public class LivingAttackEvent extends LivingEvent {
    public final DamageSource source;

    public LivingAttackEvent(EntityLivingBase entity, DamageSource source, float ammount) {
        super(entity);
        this.source = source;
    }
}
