/*
 * Three listeners work together through the static PENDING queue. onBreak records qualifying
 * breaks of Blocks.field_150418_aU, and onEntityJoinWorld uses up a recorded break to cancel a
 * silverfish that appears next to it shortly after. onHarvestDrops swaps the drops on its own.
 * Entries age out by world tick and are tied to their world by a weak reference.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.monster.EntitySilverfish;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Lets silk touch harvest infested blocks: 1) a silk-touch break is recorded and the drops
 * are replaced by the infested block with its metadata, 2) a silverfish joining the world
 * near a recorded break within 2 ticks is the block's spawn, so it is cancelled.
 */
public final class InfestedSilkTouchHandler {

    /**
     * Ages are world-time differences from func_82737_E; a silverfish joining 0, 1 or 2 ticks
     * after the break can still match, and at 3 the entry is discarded.
     */
    private static final long MAX_SUPPRESS_AGE_TICKS = 2L;
    private static final double POS_MATCH_SQR = 2.0D; // ~1.4 block radius

    /**
     * When the queue holds 32 entries the oldest is dropped before a new one is added, so its size
     * stays at 32 or below.
     */
    private static final int MAX_TRACKED_BREAKS = 32;

    /**
     * Shared by every handler instance and every world, oldest entry first.
     */
    private static final Deque<PendingSuppress> PENDING = new ArrayDeque<PendingSuppress>();

    private static final class PendingSuppress {
        final long tick;
        final int x;
        final int y;
        final int z;
        /**
         * Entries whose world has been collected are purged the next time any silverfish is
         * checked.
         */
        final WeakReference<World> world;

        PendingSuppress(long tick, int x, int y, int z, World world) {
            this.tick = tick;
            this.x = x;
            this.y = y;
            this.z = z;
            this.world = new WeakReference<World>(world);
        }
    }

    /**
     * Runs at LOWEST priority, and since the listener does not ask for cancelled events, a break
     * cancelled by an earlier listener is never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        if (event.block != Blocks.field_150418_aU) {
            return;
        }
        if (event.getPlayer() == null) {
            return;
        }
        if (event.world.field_72995_K) {
            return;
        }
        if (!EnchantmentHelper.func_77502_d(event.getPlayer())) {
            return;
        }
        if (PENDING.size() >= MAX_TRACKED_BREAKS) PENDING.pollFirst();
        PENDING.addLast(new PendingSuppress(event.world.func_82737_E(), event.x, event.y, event.z, event.world));
    }

    @SubscribeEvent
    public void onHarvestDrops(BlockEvent.HarvestDropsEvent event) {
        if (event.block != Blocks.field_150418_aU) {
            return;
        }
        if (event.harvester == null) {
            return;
        }
        if (event.world.field_72995_K) {
            return;
        }
        if (!EnchantmentHelper.func_77502_d(event.harvester)) {
            return;
        }
        // The single replacement stack carries event.blockMetadata, so each variant of the block
        // drops as itself; PENDING is neither read nor changed here.
        event.drops.clear();
        event.drops.add(new ItemStack(Blocks.field_150418_aU, 1, event.blockMetadata));
    }

    /**
     * HIGHEST priority cancels the spawn before lower-priority listeners that skip cancelled
     * events would see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (!(event.entity instanceof EntitySilverfish)) {
            return;
        }
        if (event.world.field_72995_K) {
            return;
        }
        long now = event.world.func_82737_E();
        Iterator<PendingSuppress> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingSuppress p = it.next();
            World pendingWorld = p.world.get();
            // Entries from other worlds are skipped without an age check, so they stay until their
            // own world sees a silverfish or the cap evicts them.
            if (pendingWorld == null || (pendingWorld == event.world && now - p.tick > MAX_SUPPRESS_AGE_TICKS)) {
                it.remove();
                continue;
            }
            if (pendingWorld != event.world) {
                continue;
            }
            double dx = event.entity.field_70165_t - (p.x + 0.5D);
            double dy = event.entity.field_70163_u - (p.y + 0.5D);
            double dz = event.entity.field_70161_v - (p.z + 0.5D);
            // Distance is measured from the block centre. Example: break at (10, 64, 10),
            // silverfish at (10.5, 64.2, 10.9): 0 + 0.09 + 0.16 = 0.25, under 2, so it is
            // cancelled. The matched entry is removed, so one break suppresses at most one
            // silverfish.
            if (dx * dx + dy * dy + dz * dz < POS_MATCH_SQR) {
                event.setCanceled(true);
                it.remove();
                return;
            }
        }
    }
}
