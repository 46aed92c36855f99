/*
 * Adds a Forge LivingHurtEvent handler that triggers the victim's thorns against a living attacker
 * for melee or projectile hits, except in the cases vanillaReflects reports. register puts one
 * handler on the event bus; each call adds another instance, and every instance reacts to each
 * hit.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Applies thorns for melee and projectile hits that vanilla does not reflect.
 */
public final class ThornsFix {

    public static void register () {
        MinecraftForge.EVENT_BUS.register(new ThornsEventHandler());
        OnePointSevenMod.LOG.info("Registered Thorns event handler for MC-5312");
    }

    public static final class ThornsEventHandler {

        @SubscribeEvent(priority = EventPriority.NORMAL)
        public void onLivingHurt (final LivingHurtEvent event) {
            final EntityLivingBase victim = event.entityLiving;
            // Acts only when field_72995_K is false, and skips hits that deal no damage.
            if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) return;
            if (event.ammount <= 0.0f) return;

            final DamageSource source = event.source;
            // Requires func_76346_g to be a living entity; any other source is ignored.
            if (source == null || !(source.func_76346_g() instanceof EntityLivingBase)) return;

            final EntityLivingBase attacker = (EntityLivingBase) source.func_76346_g();
            // Self-inflicted damage is ignored, so thorns never hits its own wearer.
            if (attacker == victim) return;

            final Entity direct = source.func_76364_f();
            final String type = source.func_76355_l();
            // Melee means the direct and responsible entities are the same and the type is "mob"
            // or "player". Any other hit passes only if func_76352_a is true.
            final boolean melee = direct == attacker && ("mob".equals(type) || "player".equals(type));
            if (!melee && !source.func_76352_a()) return;

            // In effect, thorns is applied here only for melee by attackers that are neither
            // EntityPlayer nor EntityMob, and for non-arrow sources accepted by func_76352_a.
            if (vanillaReflects(attacker, direct, melee)) return;

            EnchantmentHelper.func_151384_a(victim, attacker);
        }

        /**
         * Whether vanilla already applies thorns for this hit, so it is not
         * applied twice.
         */
        private static boolean vanillaReflects (
                final EntityLivingBase attacker,
                final Entity direct,
                final boolean melee) {
            if (direct instanceof EntityArrow) return true;
            // Arrows are excluded whoever shot them. Melee counts as reflected only for players
            // and EntityMob subclasses.
            return melee && (attacker instanceof EntityPlayer || attacker instanceof EntityMob);
        }
    }
}
