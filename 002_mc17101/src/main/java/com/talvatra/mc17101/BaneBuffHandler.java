package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntityGhast;
import net.minecraft.entity.monster.EntitySlime;
import net.minecraft.entity.passive.EntitySquid;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Rozszerza działanie Bane of Arthropods na kałamarnice, slime'y i ghasty.
 * Logika:
 * - Cel: EntitySquid, EntitySlime lub EntityGhast
 * - Dodatkowe obrażenia: 2.5 * poziom
 * - Spowolnienie (amplifier 3) na 20 + losowo do 10 * poziom ticków
 */
public class BaneBuffHandler {

    /**
     * Only damage credited through func_76346_g to a player is boosted. Damage named "thorns" is
     * excluded even then.
     */
    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // Sprawdzenie czy źródłem jest gracz
        if (!(event.source.func_76346_g() instanceof EntityPlayer)) {
            return;
        }
        
        // Pomijamy obrażenia od thorns
        if ("thorns".equals(event.source.func_76355_l())) return;

        EntityPlayer player = (EntityPlayer) event.source.func_76346_g();
        EntityLivingBase target = event.entityLiving;

        boolean isValidTarget = target instanceof EntitySquid || 
                                target instanceof EntitySlime || 
                                target instanceof EntityGhast;

        if (!isValidTarget) {
            return;
        }

        // The level comes from the attacker's held stack. Level 0 skips everything, which also
        // avoids nextInt(0), since nextInt throws for a bound of 0.
        int baneLevel = EnchantmentHelper.func_77506_a(Enchantment.field_77336_l.field_77352_x, player.func_70694_bm());
        if (baneLevel > 0) {
            // Dodatkowe obrażenia: 2.5 * poziom
            float extraDamage = 2.5F * baneLevel;
            // Example: level 3 adds 7.5 damage and slows for 20 to 49 ticks.
            event.ammount += extraDamage;

            // Czas trwania: 20 ticków (1 sekunda) + losowo 0..(10 * poziom - 1) ticków
            int duration = 20 + player.func_70681_au().nextInt(10 * baneLevel);

            // Efekt spowolnienia z amplifierem 3
            target.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, duration, 3));
        }
    }
}
