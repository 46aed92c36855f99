/*
 * On each living update, a pig that is saddled and ridden by a player gets a movement speed
 * modifier and, on the server, has its yaw pulled towards the rider's. Any other pig has the
 * modifier removed.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.UUID;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MathHelper;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Pigs ridden by a player with a saddle get a movement speed boost and turn faster towards the rider's facing.
 */
public final class PigRidingSpeedHandler {

    private static final double SPEED_MULTIPLIER = 1.075;
    /**
     * A fixed id lets each tick find the modifier on the pig, so it is never added twice and can
     * be removed later.
     */
    private static final UUID SPEED_BOOST_ID = UUID.fromString("b7b17100-0000-0000-0000-000000000075");
    /**
     * The amount is SPEED_MULTIPLIER minus one, 0.075, applied with operation 1.
     */
    private static final AttributeModifier SPEED_BOOST = new AttributeModifier(
        SPEED_BOOST_ID,
        "btb.riddenPigSpeed",
        SPEED_MULTIPLIER - 1.0,
        1).func_111168_a(false);
    private static final float TURN_RESPONSIVENESS = 0.2f;

    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (!(event.entity instanceof EntityPig)) return;
        EntityPig pig = (EntityPig) event.entity;
        boolean riddenByPlayer = pig.func_70901_n() && pig.field_70153_n instanceof EntityPlayer;
        IAttributeInstance movementSpeed = pig.func_110148_a(SharedMonsterAttributes.field_111263_d);
        AttributeModifier existing = movementSpeed == null ? null : movementSpeed.func_111127_a(SPEED_BOOST_ID);
        // Removing the modifier here ends the boost once the player is no longer riding or the
        // saddle is gone.
        if (!riddenByPlayer) {
            if (movementSpeed != null && existing != null) {
                movementSpeed.func_111124_b(existing);
            }
            return;
        }
        if (movementSpeed != null && existing == null) {
            movementSpeed.func_111121_a(SPEED_BOOST);
        }
        // boost responsiveness to player facing
        EntityPlayer player = (EntityPlayer) pig.field_70153_n;
        if (!pig.field_70170_p.field_72995_K) {
            // The difference is wrapped into -180 to 180 and 20 percent of it is applied each
            // update. With the rider at 90 and the pig at 0, the pig turns to 18, then to 32.4 on
            // the next update.
            float yawDiff = MathHelper.func_76142_g(player.field_70177_z - pig.field_70177_z);
            pig.field_70177_z += yawDiff * TURN_RESPONSIVENESS;
            // Head yaw is set to the new body yaw so both turn together.
            pig.field_70759_as = pig.field_70177_z;
        }
    }
}
