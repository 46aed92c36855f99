package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.potion.Potion;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Limits blind mobs to targets within 4 blocks while the config flag is on.
 */
public final class BlindnessMobHandler {

    private static final double BLIND_SENSE_RANGE = 4.0;
    private static final double BLIND_SENSE_RANGE_SQ = BLIND_SENSE_RANGE * BLIND_SENSE_RANGE;

    /**
     * Returns {@code true} when {@code mob} is blind AND {@code target} is outside
     * the 4-block close-range radius, meaning the mob cannot sense the target.
     */
    public static boolean cannotSense(EntityLivingBase mob, Entity target) {
        // A null target always gives false, so nothing is cleared without a target. Example: at 5
        // blocks the squared distance 25 exceeds 16 and the target is dropped; at exactly 4 blocks
        // it is kept.
        return target != null
               && ModConfig.blindnessBlindsMobsEnabled
               && mob.func_70644_a(Potion.field_76440_q)
               && mob.func_70068_e(target) > BLIND_SENSE_RANGE_SQ;
    }

    // Blind mobs drop any target they cannot sense.
    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (!ModConfig.blindnessBlindsMobsEnabled) return;
        EntityLivingBase entity = event.entityLiving;
        if (!(entity instanceof EntityLiving)) return;
        if (entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        if (!entity.func_70644_a(Potion.field_76440_q)) return;

        EntityLiving mob = (EntityLiving) entity;
        // Clear an attack target outside the close-range radius
        if (cannotSense(mob, mob.func_70638_az())) {
            mob.func_70624_b(null);
        }
        // Creatures keep a second target, from func_70777_m, which is checked and cleared under
        // the same rule.
        if (mob instanceof EntityCreature) {
            EntityCreature creature = (EntityCreature) mob;
            if (cannotSense(creature, creature.func_70777_m())) {
                creature.func_70784_b(null);
            }
        }
    }
}
