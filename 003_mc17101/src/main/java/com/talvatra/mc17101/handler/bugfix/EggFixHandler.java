/*
 * Replaces each plain EntityEgg that joins a world whose field_72995_K flag is false with an
 * EntityFixedEgg. The replacement starts from the old egg's thrower, or from its field_70165_t/u/v
 * values when there is no thrower. It then copies position, angles and the three
 * field_70159_w-style values, cancels the original join and spawns the replacement.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public final class EggFixHandler {

    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K) return;

        final Entity e = event.entity;
        // This is an exact class match, not instanceof, so EntityFixedEgg and any subclass fail
        // it; that keeps the spawn at the end from being intercepted and replaced again.
        if (e.getClass() != EntityEgg.class) return;

        final EntityEgg oldEgg = (EntityEgg) e;
        if (oldEgg.field_70128_L) return;

        final EntityFixedEgg newEgg;
        final EntityLivingBase thrower = oldEgg.func_85052_h();
        if (thrower != null) {
            newEgg = new EntityFixedEgg(event.world, thrower);
        } else {
            newEgg = new EntityFixedEgg(event.world, oldEgg.field_70165_t, oldEgg.field_70163_u, oldEgg.field_70161_v);
        }

        newEgg.func_70012_b(
            oldEgg.field_70165_t,
            oldEgg.field_70163_u,
            oldEgg.field_70161_v,
            oldEgg.field_70177_z,
            oldEgg.field_70125_A
        );

        newEgg.field_70159_w = oldEgg.field_70159_w;
        newEgg.field_70181_x = oldEgg.field_70181_x;
        newEgg.field_70179_y = oldEgg.field_70179_y;

        // Cancelling keeps the old egg out of the world; the replacement is added only after that.
        event.setCanceled(true);
        event.world.func_72838_d(newEgg);
    }
}
