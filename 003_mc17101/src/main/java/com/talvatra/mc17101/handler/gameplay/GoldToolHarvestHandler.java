/*
 * Handles the player harvest-check event and forces success when the held item is an ItemPickaxe
 * whose func_77861_e() equals "GOLD" and the block is one of four listed Blocks fields. In every
 * other case the event's result is left as it was.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Lets a player holding a gold pickaxe harvest the four blocks checked below.
 */
public class GoldToolHarvestHandler {

    @SubscribeEvent
    public void onHarvestCheck(final PlayerEvent.HarvestCheck event) {
        // Each early return leaves event.success untouched, so the earlier outcome stands.
        if (event.entityPlayer == null) return;
        final ItemStack held = event.entityPlayer.func_71045_bC();
        if (held == null) return;
        final Item heldItem = held.func_77973_b();
        if (!(heldItem instanceof ItemPickaxe)) return;
        if (!((ItemPickaxe) heldItem).func_77861_e().equals("GOLD")) return;
        if (event.block == Blocks.field_150352_o
                || event.block == Blocks.field_150482_ag
                || event.block == Blocks.field_150450_ax
                || event.block == Blocks.field_150439_ay) {
            event.success = true;
        }
    }
}
