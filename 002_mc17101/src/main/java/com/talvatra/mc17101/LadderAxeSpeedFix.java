/*
 * Makes ladder breaking at least as fast as the held item's strength against
 * Blocks.field_150344_f, but only when that strength exceeds 1.0.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Speed up breaking ladders when wielding an axe by copying plank-like behavior. */
public final class LadderAxeSpeedFix {

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (e.block != Blocks.field_150468_ap) return;
        ItemStack held = e.entityPlayer.func_70694_bm();
        if (held == null) return;
        // The strength is measured against Blocks.field_150344_f, not the ladder itself.
        float toolStrength = held.func_77973_b().func_150893_a(held, Blocks.field_150344_f);
        // Only raises: a strength of 4.0 lifts a speed of 1.0 to 4.0 and leaves a speed of 5.0
        // unchanged.
        if (toolStrength > 1.0F) {
            e.newSpeed = Math.max(e.newSpeed, toolStrength);
        }
    }
}
