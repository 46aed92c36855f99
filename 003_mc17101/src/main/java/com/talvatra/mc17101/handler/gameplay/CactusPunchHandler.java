package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Breaking a cactus with an empty hand pricks the player with armor-bypassing
 * damage and slows them briefly. Creative players are exempt.
 */
public final class CactusPunchHandler {
    private static final DamageSource CACTUS_PRICK =
            new DamageSource("cactusPrick").func_76348_h();

    private CactusPunchHandler() {}

    public static CactusPunchHandler create() {
        return new CactusPunchHandler();
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // This runs on the server only, so the damage and slowness are applied once.
        if (event.world.field_72995_K || event.block != Blocks.field_150434_aF) return;
        EntityPlayer player = event.getPlayer();
        if (player == null) return;
        // Only bare-handed breaks hurt.
        if (player.func_71045_bC() != null) return;
        if (player.field_71075_bZ.field_75098_d) return;
        // The break event is not cancelled, so the cactus still breaks.
        player.func_70097_a(CACTUS_PRICK, 2.0F); // 1 heart
        // 3 s at amplifier 0 (Slowness I).
        player.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 0));
    }
}
