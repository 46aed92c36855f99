package com.talvatra.mc17101.handler.server;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumChatFormatting;

/**
 * Enforces the configurable world border: players are pushed back when they
 * go past {@link ModConfig#worldBorderRadius} blocks from the world origin on any
 * horizontal axis.
 *
 * <h3>Enforcement strategy</h3>
 * <p>Every 10 ticks (≈ 0.5 s) the server-side player tick checks whether the
 * player's horizontal position exceeds the radius.  When it does:
 * <ul>
 *   <li>An inward knockback of 1.5 is applied on the axis (or axes) that
 *       is outside.</li>
 *   <li>Every 40 ticks a warning is shown and 2 HP of damage are dealt.</li>
 * </ul>
 * <p>Inside the border the player is never touched.
 */
public final class WorldBorderHandler {

    /** Inward velocity (blocks/tick) applied when a player is outside the border. */
    private static final double KNOCKBACK_STRENGTH = 1.5;
    private static final int WARNING_INTERVAL_TICKS = 40;
    private static final float BORDER_DAMAGE = 2.0f;
    public static final DamageSource OUTSIDE_BORDER = new DamageSource("outsideBorder").func_76348_h();
    /** Safety margin: arrivals are clamped this many blocks inside the border. */
    private static final int ARRIVAL_MARGIN = 16;

    /**
     * Returns {@code coordinate} if it is inside the border (or if the border is
     * disabled), otherwise the nearest valid coordinate inside the border minus a
     * {@value #ARRIVAL_MARGIN}-block safety margin.
     */
    public static int clampArrival(int coordinate) {
        if (!ModConfig.worldBorderEnabled) return coordinate;
        // For example, radius 1000 clamps arrivals to ±984. A radius of 16 or less gives a limit
        // of 0, so every arrival lands on 0.
        int limit = Math.max(0, ModConfig.worldBorderRadius - ARRIVAL_MARGIN);
        return Math.max(-limit, Math.min(limit, coordinate));
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!ModConfig.worldBorderEnabled) return;
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.field_70170_p.field_72995_K) return;

        EntityPlayer player = event.player;
        // The border is checked once every 10 ticks.
        if (player.field_70173_aa % 10 != 0) return;

        // If riding something (mount, boat, etc.) read position from the ride
        // entity so the knockback reaches the carrier directly.
        Entity targetEntity = player.field_70154_o != null ? (Entity) player.field_70154_o : player;
        double x = targetEntity.field_70165_t;
        double z = targetEntity.field_70161_v;
        double absX = Math.abs(x);
        double absZ = Math.abs(z);
        // The larger axis decides, so the border is a square. For example, (900, 1100) with radius
        // 1000 is outside on Z only.
        double dist = Math.max(absX, absZ);
        double radius = ModConfig.worldBorderRadius;
        // A position exactly on the radius counts as inside.
        if (dist <= radius) return;

        // Outside the border on the axis (or axes) where it was crossed — apply an
        // inward velocity so the player drifts back.
        double kx = 0.0;
        double kz = 0.0;
        if (absX > radius) {
            kx = (x > 0 ? -1 : 1) * KNOCKBACK_STRENGTH;
        }
        if (absZ > radius) {
            kz = (z > 0 ? -1 : 1) * KNOCKBACK_STRENGTH;
        }
        // Velocity is added, not set, so it combines with existing motion. It lands on the mount
        // when riding.
        targetEntity.field_70159_w += kx;
        targetEntity.field_70179_y += kz;
        targetEntity.field_70133_I = true;

        // 40 is a multiple of 10, so this fires on every fourth check. The damage always hits the
        // player, even while mounted.
        if (player.field_70173_aa % WARNING_INTERVAL_TICKS == 0) {
            ChatComponentTranslation msg = new ChatComponentTranslation("mc17101.message.worldborder");
            msg.func_150256_b().func_150238_a(EnumChatFormatting.RED);
            player.func_146105_b(msg);
            player.func_70097_a(OUTSIDE_BORDER, BORDER_DAMAGE);
        }
    }
}
