package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Random;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * ThornsFix — MC-5312
 *
 * When a player wearing Thorns armor is hurt by a living attacker, the
 * Thorns damage is reflected to the attacker here and one of the Thorns
 * armor pieces takes durability damage.
 */
public class ThornsFix {

    public static void register() {
        // Each call subscribes a new handler instance, so call this once.
        MinecraftForge.EVENT_BUS.register(new ThornsEventHandler());
        MyMod.LOG.info("[ThornsFix] Registered Thorns event handler for MC-5312");
    }

    /**
     * On LivingHurt, reflects Thorns damage and damages one random Thorns armor piece.
     */
    public static class ThornsEventHandler {
        @SubscribeEvent(priority = EventPriority.NORMAL)
        public void onLivingHurt(LivingHurtEvent event) {
            // Only players getting hurt
            if (!(event.entityLiving instanceof EntityPlayer)) {
                return;
            }

            // Server side
            if (event.entityLiving.field_70170_p.field_72995_K) {
                return;
            }

            EntityPlayer player = (EntityPlayer) event.entityLiving;

            // needs to be a living entity
            if(event.source==null || event.source.func_76346_g()==null){
                return;
            }
            if (!(event.source.func_76346_g() instanceof EntityLivingBase)) {
                return;
            }

            EntityLivingBase attacker = (EntityLivingBase) event.source.func_76346_g();
            // Self-inflicted hits are skipped so the player never receives their own reflected
            // damage.
            if (attacker == player) {
                return;
            }

            // count total Thorns level from armor
            int thornsLevel = getTotalThornsLevel(player);
            // No Thorns piece worn means nothing to reflect and no armor to wear down.
            if (thornsLevel <= 0) {
                return;
            }
            // 15% chance per total Thorns level to trigger
            Random rand = player.field_70170_p.field_73012_v;
            // Chance is total level times 15%, e.g. level 3 gives 0.45, a 45% chance. nextFloat is
            // below 1, so a total of 7 or more always triggers.
            if (rand.nextFloat() >= thornsLevel * 0.15f) {
                return;
            }
            // Reflected damage: 1-4 points
            int damage = 1 + rand.nextInt(4);
            attacker.func_70097_a(DamageSource.func_92087_a(player), damage);

            // Damage one random Thorns armor piece
            damagePlayerArmor(player, rand, 3);

            MyMod.LOG.debug("[ThornsFix] Player {} reflected {} damage to {} (Thorns level {})",
                    player.func_70005_c_(), damage,
                    attacker.getClass().getSimpleName(), thornsLevel);
        }

        /**
         * Sum up the Thorns level from all 4 armor slots.
         */
        private int getTotalThornsLevel(EntityPlayer player) {
            int total = 0;
            for (int i = 0; i < 4; i++) {
                ItemStack armor = player.func_82169_q(i);
                if (armor != null) {
                    // Enchantment.field_92091_k is Thorns
                    int level = EnchantmentHelper.func_77506_a(Enchantment.field_92091_k.field_77352_x, armor);
                    total += level;
                }
            }
            return total;
        }

        /**
         * Apply durability damage to a random armor piece that has Thorns.
         */
        private void damagePlayerArmor(EntityPlayer player, Random rand, int damage) {
            // Collect armor pieces that have Thorns
            ItemStack[] thornsArmor = new ItemStack[4];
            int count = 0;
            for (int i = 0; i < 4; i++) {
                ItemStack armor = player.func_82169_q(i);
                if (armor != null) {
                    int level = EnchantmentHelper.func_77506_a(Enchantment.field_92091_k.field_77352_x, armor);
                    if (level > 0) {
                        // Cannot overflow: at most four slots are scanned, so count never exceeds
                        // the array length.
                        thornsArmor[count++] = armor;
                    }
                }
            }

            // Guards against an empty pick, since nextInt(0) throws IllegalArgumentException.
            if (count > 0) {
                // Each Thorns piece is equally likely, whatever its own level.
                ItemStack toDamage = thornsArmor[rand.nextInt(count)];
                toDamage.func_77972_a(damage, player);
            }
        }
    }
}
