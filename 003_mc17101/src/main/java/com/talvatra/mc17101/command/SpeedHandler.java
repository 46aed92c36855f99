package com.talvatra.mc17101.command;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Keeps creative-mode fly/walk speed pinned to the value chosen with {@code /btb speed}.
 */
public final class SpeedHandler {

    /** Re-applies the chosen speed about once a second, and only for creative players. */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, on the server and in the END phase only.
        if (!event.side.isServer() || event.phase != TickEvent.Phase.END) return;
        // Checks every 20th value of the player's tick counter.
        if (event.player.field_70173_aa % 20 != 0) return;
        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        float chosen = CommandSpeed.chosen(player);
        // Exact compare: 1.0f is the value meaning no choice is active.
        if (chosen == 1.0f) return;          // nothing chosen
        if (!player.field_71075_bZ.field_75098_d) {
            // left creative with an active choice: restore vanilla speed
            CommandSpeed.apply(player, 1.0f);
            return;
        }
        // only a fly-speed drift re-applies
        if (Math.abs(player.field_71075_bZ.func_75093_a() - 0.05f * chosen) > 1.0e-4f) {
            CommandSpeed.apply(player, chosen);
        }
    }
}
