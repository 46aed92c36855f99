package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.stats.StatList;

/**
 * Grants PLAY_100_DAYS from the vanilla play-time stat.
 */
public final class PlayTimeAchievementHandler {

    /** 100 in-game days * 24,000 ticks per day = 2,400,000 ticks */
    private static final int TARGET_TICKS = 2400000;

    /**
     * Because of the 100-tick check interval, the award can come up to 99 ticks after the
     * threshold is crossed.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only process on the server, and only at the end of the tick phase
        if (!event.side.isServer() || event.phase != TickEvent.Phase.END) return;

        // Only check for the achievement every 100 ticks (5 seconds)
        if (event.player.field_70173_aa % 100 != 0) return;

        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP playerMP = (EntityPlayerMP) event.player;

        // 1. Check if already unlocked
        if (playerMP.func_147099_x().func_77443_a(ModAchievements.PLAY_100_DAYS)) return;

        // 2. Grab the player's total play time stat
        int ticksPlayed = playerMP.func_147099_x().func_77444_a(StatList.field_75948_k);

        // 3. If they've hit the 2,400,000 tick threshold, trigger it
        if (ticksPlayed >= TARGET_TICKS) {
            // Granted only while the achievement is not yet held.
            playerMP.func_71029_a(ModAchievements.PLAY_100_DAYS);
        }
    }
}
