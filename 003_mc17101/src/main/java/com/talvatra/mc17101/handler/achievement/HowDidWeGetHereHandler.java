package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.potion.Potion;

/**
 * Grants {@link ModAchievements#HOW_DID_WE_GET_HERE} when every effect in
 * {@link #REQUIRED} is active on the player at once.
 */
public final class HowDidWeGetHereHandler {

    /** How often, in ticks, the active effects are checked. */
    private static final int CHECK_TICKS = 10;

    /** The eighteen effects the achievement requires. */
    public static final Potion[] REQUIRED = {
            Potion.field_76424_c,
            Potion.field_76421_d,
            Potion.field_76422_e,
            Potion.field_76420_g,
            Potion.field_76430_j,
            Potion.field_76431_k,
            Potion.field_76428_l,
            Potion.field_76429_m,
            Potion.field_76426_n,
            Potion.field_76427_o,
            Potion.field_76441_p,
            Potion.field_76440_q,
            Potion.field_76439_r,
            Potion.field_76438_s,
            Potion.field_76437_t,
            Potion.field_76436_u,
            Potion.field_82731_v,
            Potion.field_76444_x
    };

    /**
     * Checks run every CHECK_TICKS ticks, so an overlap of all effects shorter than 10 ticks may
     * fall between checks and be missed.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof EntityPlayerMP)) return;
        if (event.player.field_70173_aa % CHECK_TICKS != 0) return;

        evaluate((EntityPlayerMP) event.player);
    }

    /** @return {@code true} if the achievement was just granted by this call. */
    public static boolean evaluate(EntityPlayerMP player) {
        // Returns false once the achievement is held, so it is granted only once.
        if (player.func_147099_x().func_77443_a(ModAchievements.HOW_DID_WE_GET_HERE)) {
            return false;
        }
        if (!hasAll(player)) return false;
        player.func_71029_a(ModAchievements.HOW_DID_WE_GET_HERE);
        return true;
    }

    /**
     * All eighteen effects must be active at the same moment. The loop stops at the first missing
     * one.
     */
    public static boolean hasAll(EntityPlayer player) {
        for (Potion potion : REQUIRED) {
            if (!player.func_70644_a(potion)) return false;
        }
        return true;
    }
}
