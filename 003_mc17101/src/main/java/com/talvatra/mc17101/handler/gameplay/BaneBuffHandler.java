/*
 * When the config switch is on, gives a held item carrying the enchantment
 * Enchantment.field_77336_l extra effect against squids, slimes, ghasts and bats, and against
 * Blocks.field_150321_G. The hurt handler adds damage and a potion effect on direct player hits.
 * The two PlayerEvent handlers let such an item harvest that block and break it at a fixed speed.
 * Each handler reads the enchantment level from the held stack on its own, so any level above zero
 * enables it.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.monster.EntitySlime;
import net.minecraft.entity.passive.EntityBat;
import net.minecraft.entity.passive.EntitySquid;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class BaneBuffHandler {

    private static final float DAMAGE_PER_LEVEL = 2.5f;
    private static final int BASE_SLOWNESS_DURATION = 20;
    private static final int DURATION_MULTIPLIER_PER_LEVEL = 10;
    private static final int SLOWNESS_AMPLIFIER = 3;

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (!ModConfig.baneOfArthropodsBuffEnabled) return;

        if (event.entityLiving == null || event.entityLiving.field_70170_p == null || event.entityLiving.field_70170_p.field_72995_K) return;

        // Requires the player to be both func_76346_g and func_76364_f of the source, as the same
        // object, so sources where those two entities differ are ignored.
        if (!(event.source.func_76346_g() instanceof EntityPlayer) || event.source.func_76364_f() != event.source.func_76346_g()) return;

        // Skip thorns damage
        if ("thorns".equals(event.source.func_76355_l())) return;

        EntityPlayer player = (EntityPlayer) event.source.func_76346_g();
        EntityLivingBase target = event.entityLiving;

        // Condition: target is a Squid, Slime, Ghast or Bat
        boolean isValidTarget = target instanceof EntitySquid || target instanceof EntitySlime
                || target instanceof EntityGhast || target instanceof EntityBat;
        if (!isValidTarget) return;

        // Only apply when the player is actually holding an item
        if (player.func_70694_bm() == null) return;

        int baneLevel = EnchantmentHelper.func_77506_a(net.minecraft.enchantment.Enchantment.field_77336_l.field_77352_x, player.func_70694_bm());
        if (baneLevel > 0) {
            // Adds 2.5 per level to the incoming amount; for example, level 3 adds 7.5.
            float extraDamage = DAMAGE_PER_LEVEL * baneLevel;
            event.ammount += extraDamage;

            // The nextInt bound is 10 per level and cannot be zero here because baneLevel is
            // positive. Level 2 gives a duration from 20 to 39 ticks.
            int duration = BASE_SLOWNESS_DURATION + player.func_70681_au().nextInt(DURATION_MULTIPLIER_PER_LEVEL * baneLevel);
            // The amplifier stays at 3 whatever the level; only the duration scales.
            target.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, duration, SLOWNESS_AMPLIFIER));
        }
    }

    // A Bane-enchanted held item can harvest cobwebs
    @SubscribeEvent
    public void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        if (!ModConfig.baneOfArthropodsBuffEnabled) return;
        if (event.block != Blocks.field_150321_G) return;
        // Leaves an already successful check alone and only turns a failed one into success.
        if (event.success) return;

        ItemStack held = event.entityPlayer.func_70694_bm();
        if (held == null) return;

        int level = EnchantmentHelper.func_77506_a(Enchantment.field_77336_l.field_77352_x, held);
        if (level > 0) {
            event.success = true;
        }
    }

    // A Bane-enchanted held item breaks cobwebs quickly
    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!ModConfig.baneOfArthropodsBuffEnabled) return;
        if (event.block != Blocks.field_150321_G) return;

        ItemStack held = event.entityPlayer.func_70694_bm();
        if (held == null) return;

        int level = EnchantmentHelper.func_77506_a(Enchantment.field_77336_l.field_77352_x, held);
        if (level > 0) {
            // Sets a fixed speed, ignoring the original speed and the enchantment level.
            event.newSpeed = 200.0f;
        }
    }
}
