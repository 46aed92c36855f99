/*
 * When a creeper's explosion detonates on the server and the config switch is on, every hanging
 * entity is dropped from the explosion's affected list, so item frames and paintings survive the
 * blast.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Iterator;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraftforge.event.world.ExplosionEvent;

public final class CreeperHangingGuard {

    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        if (!ModConfig.creeperHangingProtectionEnabled) { return; }
        if (event.world.field_72995_K) { return; }
        if (!(event.explosion.field_77283_e instanceof EntityCreeper)) { return; }

        // Removal goes through the iterator so the list can shrink while it is walked without a
        // concurrent modification error.
        Iterator<Entity> it = event.getAffectedEntities().iterator();
        while (it.hasNext()) {
            if (it.next() instanceof EntityHanging) {
                it.remove();
            }
        }
    }

}
