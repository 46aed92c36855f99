/*
 * When an EntityZombie dies and its field_70154_o is an EntityOcelot, that ocelot is removed with
 * func_70106_y unless its func_70909_n returns true. Other deaths, and zombies without such an
 * ocelot, are ignored.
 */
package com.talvatra.mc17101.handler.entity;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public final class OcelotJockeyCleanup {

    @SubscribeEvent
    public void onZombieDeath(LivingDeathEvent event) {
        if (!(event.entity instanceof EntityZombie)) return;

        EntityZombie zombie = (EntityZombie) event.entity;

        if (!(zombie.field_70154_o instanceof EntityOcelot)) return;

        EntityOcelot ocelot = (EntityOcelot) zombie.field_70154_o;
        if (ocelot.func_70909_n()) return;

        ocelot.func_70106_y();
    }
}
