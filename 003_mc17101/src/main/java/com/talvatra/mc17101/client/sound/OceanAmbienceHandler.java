package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.biome.BiomeGenBase;

/**
 * Client tick handler that plays {@link OceanSound} whenever the player is
 * at a qualifying shore position.
 *
 * <p>Every 2 seconds (40 ticks) the handler checks {@link ShoreSurvey}
 * at the player's position. If the position qualifies and
 * {@link ModConfig#oceanAmbienceEnabled} is {@code true}, the shore is measured
 * and an {@link OceanSound} is queued via Minecraft's sound engine unless one
 * is still playing. The sound is stopped when the option is turned off or the
 * player is gone.
 */
@SideOnly(Side.CLIENT)
public final class OceanAmbienceHandler {

    private static final int CHECK_INTERVAL_TICKS = 40;

    private OceanSound       playingSound = null;
    private final ShoreSurvey survey      = new ShoreSurvey();

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft        mc     = Minecraft.func_71410_x();
        EntityPlayer     player = mc.field_71439_g;

        // With no player or world, the sound is stopped and the method returns before any other
        // check.
        if (player == null || player.field_70170_p == null) {
            if (playingSound != null) {
                mc.func_147118_V().func_147683_b(playingSound);
                playingSound = null;
            }
            return;
        }

        // The sound is bound to one player object, so it is stopped when the player object
        // changes.
        if (playingSound != null && !playingSound.isFor(player)) {
            mc.func_147118_V().func_147683_b(playingSound);
            playingSound = null;
        }

        if (mc.func_147113_T()) return;

        // The checks below run only when the player's counter is a multiple of 40, about every 2
        // seconds.
        if (player.field_70173_aa % CHECK_INTERVAL_TICKS != 0) return;

        // Turning the option off stops the current sound at the next check.
        if (!ModConfig.oceanAmbienceEnabled) {
            if (playingSound != null) {
                mc.func_147118_V().func_147683_b(playingSound);
                playingSound = null;
            }
            return;
        }

        BiomeGenBase biome;
        // A failed biome lookup skips this check. The next try is 40 ticks later.
        try {
            biome = player.field_70170_p.func_72807_a(
                        (int) Math.floor(player.field_70165_t), (int) Math.floor(player.field_70161_v));
        } catch (RuntimeException e) {
            return;
        }
        if (biome == null) return;
        int playerX = (int) Math.floor(player.field_70165_t);
        int playerZ = (int) Math.floor(player.field_70161_v);
        if (!ShoreSurvey.qualifiesAt(player.field_70170_p, biome, playerX, playerZ)) return;

        // A sound that is still active and not finished is left alone. Otherwise it is stopped and
        // replaced with one built from a fresh survey.
        if (playingSound != null) {
            if (!playingSound.func_147667_k()
                            && mc.func_147118_V().func_147692_c(playingSound)) return;
            mc.func_147118_V().func_147683_b(playingSound);
            playingSound = null;
        }

        survey.measure(player.field_70170_p, player.field_70165_t, player.field_70161_v);
        survey.includeOwn(player.field_70170_p, biome, playerX, playerZ);
        // When the measured strength is zero or below, nothing is queued and playingSound stays
        // null.
        if (survey.strength <= 0f) return;

        playingSound = new OceanSound(player, survey);
        mc.func_147118_V().func_147682_a(playingSound);
    }
}
