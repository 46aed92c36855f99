/*
 * Handles a player interacting with a pig while holding an apple or a carrot. Apples heal an
 * injured pig and cancel the interaction in every case. Carrots heal an injured pig and then
 * either leave the interaction to vanilla breeding or consume the carrot themselves. Healing and
 * item use happen only on the server and hearts only on the client, through the consumeItem and
 * spawnHeartParticles helpers.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityInteractEvent;

/**
 * Injured pigs are healed by feeding them apples or carrots. Feeding carrots to a pig that is in love but not
 * injured is blocked.
 */
public final class PigFeedHandler {

    private static final float APPLE_HEAL_AMOUNT = 1.0f;
    private static final float CARROT_HEAL_AMOUNT = 2.0f;
    private static final int HEART_PARTICLE_COUNT = 3;
    private static final double PARTICLE_VELOCITY = 0.02;
    private static final double PARTICLE_Y_OFFSET = 0.5;
    private static final float PARTICLE_WIDTH_MULT = 2.0f;

    @SubscribeEvent
    public void onInteract(EntityInteractEvent event) {
        if (!(event.target instanceof EntityPig)) return;
        EntityPig pig = (EntityPig) event.target;
        ItemStack heldItem = event.entityPlayer.func_70694_bm();
        if (heldItem == null) return;
        // An apple cancels the interaction whether or not the pig is hurt, but it heals and is
        // used up only when health is below maximum.
        if (heldItem.func_77973_b() == Items.field_151034_e) {
            if (pig.func_110143_aJ() < pig.func_110138_aP()) {
                if (!event.entityPlayer.field_70170_p.field_72995_K) {
                    pig.func_70691_i(APPLE_HEAL_AMOUNT);
                    consumeItem(event.entityPlayer, heldItem);
                }
                // This player call sits outside the remote-world check, so it runs on both client
                // and server.
                event.entityPlayer.func_71038_i();
            }
            if (event.isCancelable()) {
                event.setCanceled(true);
            }
        } else if (heldItem.func_77973_b() == Items.field_151172_bF) {
                // Carrot cases, with isInjured meaning health below maximum: in love and healthy
                // is cancelled, injured is healed by CARROT_HEAL_AMOUNT, and healthy but not in
                // love falls through untouched.
                boolean isInjured = pig.func_110143_aJ() < pig.func_110138_aP();
                boolean isInLove = pig.func_70880_s();
                if (isInLove && !isInjured) {
                    // in love but not injured: block the feeding
                    if (event.isCancelable()) {
                        event.setCanceled(true);
                    }
                } else if (isInjured) {
                    // when vanilla breeding eats the carrot, only the healing is added here
                    boolean vanillaWillEat = pig.func_70874_b() == 0 && !isInLove;
                    if (!event.entityPlayer.field_70170_p.field_72995_K) {
                        pig.func_70691_i(CARROT_HEAL_AMOUNT);
                        if (!vanillaWillEat) {
                            consumeItem(event.entityPlayer, heldItem);
                        }
                    }
                    if (!vanillaWillEat) {
                        // Hearts and the player call here run only on the client side of this
                        // branch, while healing above runs only on the server.
                        if (event.entityPlayer.field_70170_p.field_72995_K) {
                            spawnHeartParticles(pig);
                            event.entityPlayer.func_71038_i();
                        }
                        if (event.isCancelable()) {
                            event.setCanceled(true);
                        }
                    }
                }
            }
        }

    /**
     * Creative players keep their item. Otherwise one item is removed, and an emptied stack is
     * cleared from the currently selected slot, which holds the stack onInteract passed in.
     */
    private void consumeItem(EntityPlayer player, ItemStack stack) {
        if (!player.field_71075_bZ.field_75098_d) {
            stack.field_77994_a--;
            if (stack.field_77994_a <= 0) {
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
            }
        }
    }

    private void spawnHeartParticles(EntityPig pig) {
        if (pig.field_70170_p.field_72995_K) {
            for (int i = 0; i < HEART_PARTICLE_COUNT; i++) {
                // Each velocity component is a Gaussian value scaled by PARTICLE_VELOCITY, so it
                // mostly stays within a few hundredths.
                double velX = pig.field_70170_p.field_73012_v.nextGaussian() * PARTICLE_VELOCITY;
                double velY = pig.field_70170_p.field_73012_v.nextGaussian() * PARTICLE_VELOCITY;
                double velZ = pig.field_70170_p.field_73012_v.nextGaussian() * PARTICLE_VELOCITY;
                // X and Z spread from position minus width to position plus width, so a width of
                // 0.9 gives offsets from -0.9 to +0.9. Y starts PARTICLE_Y_OFFSET above the pig's
                // position and adds up to its height.
                pig.field_70170_p.func_72869_a(
                    "heart",
                    pig.field_70165_t + pig.field_70170_p.field_73012_v.nextFloat() * pig.field_70130_N
                        * PARTICLE_WIDTH_MULT
                        - pig.field_70130_N,
                    pig.field_70163_u + PARTICLE_Y_OFFSET
                        + pig.field_70170_p.field_73012_v.nextFloat() * pig.field_70131_O,
                    pig.field_70161_v + pig.field_70170_p.field_73012_v.nextFloat() * pig.field_70130_N
                        * PARTICLE_WIDTH_MULT
                        - pig.field_70130_N,
                    velX,
                    velY,
                    velZ);
            }
        }
    }
}
