package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.PlayerActionStats;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * An empty-handed right-click on a daylight detector turns it into the inverted detector, and
 * back again, as in later versions. Server side only.
 */
public class DaylightDetectorToggleHandler {

    @SubscribeEvent
    public void onRightClickDetector(PlayerInteractEvent event) {
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) return;
        EntityPlayer player = event.entityPlayer;
        // The client is left alone so its click still reaches the server.
        if (player == null || event.world == null || event.world.field_72995_K) return;
        if (player.func_71045_bC() != null) return;
        if (ModBlocks.INVERTED_DAYLIGHT_DETECTOR == null) return;

        World world = event.world;
        Block clicked = world.func_147439_a(event.x, event.y, event.z);
        Block replacement;
        if (clicked == Blocks.field_150453_bW) {
            replacement = ModBlocks.INVERTED_DAYLIGHT_DETECTOR;
        } else if (clicked == ModBlocks.INVERTED_DAYLIGHT_DETECTOR) {
            replacement = Blocks.field_150453_bW;
        } else {
            return;
        }
        if (!player.func_82247_a(event.x, event.y, event.z, event.face, null)) return;

        world.func_147465_d(event.x, event.y, event.z, replacement, 0, 3);
        // The new detector computes its power at once instead of waiting for its next update.
        ((BlockDaylightDetector) replacement).func_149957_e(world, event.x, event.y, event.z);
        PlayerActionStats.increment(player, PlayerActionStats.daylightSensorsToggled, 1);
        event.setCanceled(true);
    }
}
