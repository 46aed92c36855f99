/*
 * Keeps charged creepers from despawning: a creeper that is already charged when it joins a world,
 * and any creeper struck by lightning, gets flagged as persistent. Both handlers return early on
 * the client world, so the flag is only set on the server. The lightning handler runs at lowest
 * priority, after other listeners have seen the event.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.monster.EntityCreeper;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;

public final class ChargedCreeperPersistenceHandler {

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K) { return; }

        if (event.entity instanceof EntityCreeper) {
            EntityCreeper creeper = (EntityCreeper) event.entity;
            if (creeper.func_70830_n()) {
                creeper.func_110163_bv();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onStruckByLightning(EntityStruckByLightningEvent event) {
        if (event.entity.field_70170_p.field_72995_K) { return; }

        if (event.entity instanceof EntityCreeper) {
            EntityCreeper creeper = (EntityCreeper) event.entity;
            creeper.func_110163_bv();
        }
    }

}
