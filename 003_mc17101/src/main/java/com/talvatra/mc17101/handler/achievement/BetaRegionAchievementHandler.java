/*
 * Runs on the server at the end of a player tick, every 40th value of field_70173_aa, and only
 * when field_71093_bK is 0 and the biome at the floored position is a BetaBiome. It grants the
 * achievement if missing, maps the position to a region cell, and passes it to discover. That
 * method bumps betaRegionsDiscovered only when noteDiscovery records a cell not yet in the
 * persisted compound.
 */
package com.talvatra.mc17101.handler.achievement;

import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.world.beta.BetaBiome;
import com.talvatra.mc17101.world.beta.BetaRegions;
import com.talvatra.mc17101.world.beta.BetaWorldGen;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Awards the Beta region achievement when a player stands in a Beta biome in
 * the overworld, and counts each distinct region cell (see {@link BetaRegions})
 * the player enters, remembered in the player's PlayerPersisted NBT.
 */
public final class BetaRegionAchievementHandler {

    static final String SEEN_KEY = "BTBBetaRegionCells";
    private static final int MAX_SEEN = 512;

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!event.side.isServer() || event.phase != TickEvent.Phase.END) return;
        if (event.player.field_70173_aa % 40 != 0 || !(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        if (player.field_71093_bK != 0) return;

        int x = (int) Math.floor(player.field_70165_t);
        int z = (int) Math.floor(player.field_70161_v);
        if (!(player.field_70170_p.func_72807_a(x, z) instanceof BetaBiome)) return;

        if (!player.func_147099_x().func_77443_a(ModAchievements.BETA_REGION)) {
            player.func_71029_a(ModAchievements.BETA_REGION);
        }

        BetaRegions regions = BetaWorldGen.overworldRegions();
        if (regions == null) return;

        int spacing = regions.spacing();
        // floorDiv keeps negative coordinates in the right cell: with a spacing of 64, x = -1
        // gives cell -1 and x = 63 gives cell 0, where plain division would put both in cell 0.
        discover(player, Math.floorDiv(x, spacing), Math.floorDiv(z, spacing));
    }

    public static void discover(EntityPlayer player, int cellX, int cellZ) {
        if (noteDiscovery(player, cellX, cellZ)) {
            PlayerActionStats.increment(player, PlayerActionStats.betaRegionsDiscovered, 1);
        }
    }

    /**
     * @return {@code true} only the first time this particular cell is seen by
     * this player — callers use that to avoid counting the same region twice.
     */
    private static boolean noteDiscovery(EntityPlayer player, int cellX, int cellZ) {
        NBTTagCompound persisted = persisted(player);
        // Cells are stored flat as pairs, so [3, -2, 0, 5] holds cells (3, -2) and (0, 5); the
        // scan steps by two and ignores an odd trailing value.
        int[] seen = persisted.func_74759_k(SEEN_KEY);
        for (int i = 0; i + 1 < seen.length; i += 2) {
            if (seen[i] == cellX && seen[i + 1] == cellZ) return false;
        }
        // Once 512 cells are stored, new cells are neither saved nor counted.
        if (seen.length / 2 >= MAX_SEEN) return false;

        // The length rounds down to whole pairs and then adds one pair: a length of 5 gives 6,
        // copying the first 4 values and writing the new pair at the end.
        int[] grown = new int[seen.length - (seen.length % 2) + 2];
        System.arraycopy(seen, 0, grown, 0, grown.length - 2);
        grown[grown.length - 2] = cellX;
        grown[grown.length - 1] = cellZ;
        persisted.func_74783_a(SEEN_KEY, grown);
        return true;
    }

    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound data = player.getEntityData();
        // Tag type 10 is a compound. A missing one is created, so writes to the returned compound
        // land in the player's data.
        if (!data.func_150297_b(EntityPlayer.PERSISTED_NBT_TAG, 10)) {
            data.func_74782_a(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        }
        return data.func_74775_l(EntityPlayer.PERSISTED_NBT_TAG);
    }
}
