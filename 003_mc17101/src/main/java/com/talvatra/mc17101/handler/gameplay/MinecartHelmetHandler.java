/*
 * Handles a worn minecart helmet in two events. onAttack cancels projectile hits that
 * MinecartHelmet.hitsHead reports as hitting the head, puts out the player if the projectile was
 * burning, and on the server plays a sound and counts the deflection in PlayerActionStats.
 * onPlayerTick turns sprinting off at the end of each tick while the helmet is worn.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.MinecartHelmet;
import com.talvatra.mc17101.core.PlayerActionStats;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * A worn minecart helmet deflects projectiles that hit the player's head,
 * and prevents sprinting while worn.
 */
public final class MinecartHelmetHandler {

    @SubscribeEvent
    public void onAttack(LivingAttackEvent event) {
        if (!(event.entityLiving instanceof EntityPlayer) || event.source == null) return;
        // Only sources for which func_76352_a returns true go on to the helmet checks.
        if (!event.source.func_76352_a()) return;

        EntityPlayer player = (EntityPlayer) event.entityLiving;
        if (!MinecartHelmet.isWorn(player)) return;

        Entity projectile = event.source.func_76364_f();
        if (projectile == null || !MinecartHelmet.hitsHead(player, projectile)) return;

        // Canceling drops the whole attack, so the player takes no damage from that hit.
        event.setCanceled(true);

        if (projectile.func_70027_ad()) {
            player.func_70066_B();
        }

        // The sound and the stat run only on the server, so each hit is counted once.
        if (!player.field_70170_p.field_72995_K) {
            player.field_70170_p.func_72956_a(player, "random.anvil_land", 0.35F,
                    1.6F + player.field_70170_p.field_73012_v.nextFloat() * 0.3F);
            PlayerActionStats.increment(player, PlayerActionStats.minecartHelmetDeflections, 1);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Checking in the END phase turns off any sprint that was set during the tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.func_70051_ag() && MinecartHelmet.isWorn(event.player)) {
            event.player.func_70031_b(false);
        }
    }
}
