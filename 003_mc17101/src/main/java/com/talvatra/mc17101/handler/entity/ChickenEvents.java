package com.talvatra.mc17101.handler.entity;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public final class ChickenEvents {

    /**
     * A negative value means "no saved timer" (the ChickenEggTimer sentinel)
     * and is skipped, leaving the chicken's own delay in place.
     */
    private static final int MIN_VALID_TIMER = 0;

    @SubscribeEvent
    public void onEntityConstructing(EntityEvent.EntityConstructing e) {
        // Attaching during construction gives the NBT read that follows a timer to load into.
        if (e.entity instanceof EntityChicken) {
            ChickenEggTimer.register((EntityChicken) e.entity);
        }
    }

    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent e) {
        Entity ent = e.entity;
        if (!(ent instanceof EntityChicken)) return;

        // Always register, in case the chicken has no timer attached yet.
        ChickenEggTimer.register((EntityChicken) ent);

        // The saved timer is only applied on the server.
        if (ent.field_70170_p.field_72995_K) return;

        // Cast is safe: the instanceof test above returned otherwise.
        EntityChicken chicken = (EntityChicken) ent;
        ChickenEggTimer timer = ChickenEggTimer.get(chicken);
        if (timer == null) return;

        int saved = timer.getTimer();

        // Zero counts as a real saved value; only negatives such as the -1 sentinel are skipped.
        if (saved >= MIN_VALID_TIMER) {
            chicken.field_70887_j = saved;
        }
        // Sentinel/negative: leave the chicken's own delay untouched.
    }
}
