/*
 * Plays the enderman portal sound at the destination of a player's ender teleport, on the server
 * only, at full volume and normal pitch. It listens at lowest priority and ignores canceled
 * events, so the sound only marks a teleport that no other listener stopped.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;

public final class EnderPearlSoundHandler {

    private static final String LANDING_SOUND = "mob.endermen.portal";
    private static final float LANDING_VOLUME = 1.0F;
    private static final float LANDING_PITCH = 1.0F;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEnderTeleport(EnderTeleportEvent event) {
        if (event.isCanceled()) { return; }
        if (!(event.entityLiving instanceof EntityPlayer)) { return; }
        if (event.entityLiving.field_70170_p.field_72995_K) { return; }
        event.entityLiving.field_70170_p.func_72908_a(event.targetX, event.targetY, event.targetZ, LANDING_SOUND, LANDING_VOLUME, LANDING_PITCH);
    }

}
