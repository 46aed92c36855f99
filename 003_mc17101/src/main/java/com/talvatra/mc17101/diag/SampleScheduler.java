package com.talvatra.mc17101.diag;

import com.talvatra.mc17101.core.SnapshotExtras;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.world.beta.BetaBiome;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.DimensionManager;

/**
 * Background sampling: after a random wait, rolls whether to place a spawn probe
 * far from one of the overworld's players, picked by per-player weight.
 */
public final class SampleScheduler {
    /**
     * Built at class load; the constructor already strips the probe's name mappings and installs
     * the recorder's subject predicate.
     */
    public static final SampleScheduler INSTANCE = new SampleScheduler();

    /** Ticks before the first check; two minutes. */
    static final int CHECK_INTERVAL_TICKS = 60 * 20 * 2;
    /** Later checks come after a random wait between these bounds, inclusive. */
    static final int MIN_WAIT_TICKS = 1800;
    static final int MAX_WAIT_TICKS = 3000;
    /**
     * Roll range per player; the smaller night range makes a sample likelier
     * after dark.
     */
    private static final int CHANCE_DENOMINATOR_DAY = 200;
    private static final int CHANCE_DENOMINATOR_NIGHT = 150;
    /** Applied while the player stands in a Beta biome. */
    static final double LEGACY_TERRAIN_WEIGHT = 1.2;
    /** Applied while a reference site is burning near the player. */
    static final double REFERENCE_WEIGHT = 1.4;
    /** Applied while an acoustic reference is playing near the player. */
    static final double ACOUSTIC_WEIGHT = 1.5;
    /** Applied while the world is thundering. */
    static final double STORM_WEIGHT = 1.2;
    /** Product of all weights: the largest weight a single player can reach. */
    private static final double MAX_WEIGHT = 3.024;

    private final Random jitter = new Random();
    private int ticks;
    private int nextWake = CHECK_INTERVAL_TICKS;

    private SampleScheduler() {
        seal();
        // The recorder's subject predicate: a photo counts as framing a subject
        // when a probe is in frame.
        com.talvatra.mc17101.core.SnapshotExtras.subject = (world, eye, aim, photographer) ->
                ProbeDirector.placeInFrame(world, eye, aim, photographer) != null;
    }

    /** Removes the probe's entity name mappings so it cannot be spawned by name. */
    private static void seal() {
        Object name = EntityList.field_75626_c.remove(EntitySpawnProbe.class);
        if (name != null) {
            EntityList.field_75625_b.remove(name);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick event fires at both START and END of each tick; counting only END
        // advances ticks once per game tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (++ticks < nextWake) {
            return;
        }
        ticks = 0;
        // nextInt(1201) adds 0 to 1200, so checks land 1800 to 3000 ticks apart. The wait is drawn
        // before the config and player checks, so disabled sampling or an empty world still waits
        // a full interval.
        nextWake = MIN_WAIT_TICKS
                + jitter.nextInt(MAX_WAIT_TICKS - MIN_WAIT_TICKS + 1);

        // Repeated on every wake, so any probe name mapping present now is removed again.
        seal();

        if (!WikiStatsConfig.backgroundSampling) {
            return;
        }
        // Overworld only.
        WorldServer world = DimensionManager.getWorld(0);
        if (world == null) {
            return;
        }
        List<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();
        for (Object obj : world.field_73010_i) {
            if (obj instanceof EntityPlayerMP && !((EntityPlayerMP) obj).field_70128_L) {
                players.add((EntityPlayerMP) obj);
            }
        }
        if (players.isEmpty()) {
            return;
        }
        // Acoustic traces are sampled even while a probe is active.
        AcousticTraces.maybeSample(world, players);

        // Only one probe at a time.
        if (ProbeDirector.count(world) > 0) {
            return;
        }
        int chanceDenominator = world.func_72935_r()
                ? CHANCE_DENOMINATOR_DAY : CHANCE_DENOMINATOR_NIGHT;
        // The roll is uniform over [0, denominator × players), and a spawn happens when it falls
        // below the sum of all weights. Each player's chance is weight / (denominator × players),
        // so one unweighted player by day gets 1/200.
        double odds = world.field_73012_v.nextDouble() * chanceDenominator * players.size();
        // Shortcut: no weight exceeds MAX_WEIGHT, so a roll at or above MAX_WEIGHT × players
        // cannot fall below the weight sum. Raising a weight constant means raising MAX_WEIGHT
        // too, or those rolls are cut off.
        if (odds >= MAX_WEIGHT * players.size()) {
            return;
        }
        // Walk the players' weights; if the roll outlasts them all, nothing spawns.
        for (EntityPlayerMP player : players) {
            // Example: two players at night weighing 1.0 and 1.5 roll in [0, 300). Below 1.0 picks
            // the first, 1.0 to 2.5 the second, and anything higher spawns nothing.
            odds -= weight(world, player);
            if (odds < 0) {
                ProbeDirector.placeFar(player, true);
                return;
            }
        }
    }

    /**
     * Ranges from 1.0 to 3.024 (1.2 × 1.2 × 1.4 × 1.5, equal to MAX_WEIGHT); factors multiply, so
     * each condition scales the others.
     */
    static double weight(WorldServer world, EntityPlayerMP player) {
        double weight = 1.0D;
        // The biome is taken at the floored block column under the player.
        BiomeGenBase biome = world.func_72807_a(
                MathHelper.func_76128_c(player.field_70165_t), MathHelper.func_76128_c(player.field_70161_v));
        if (biome instanceof BetaBiome) {
            weight *= LEGACY_TERRAIN_WEIGHT;
        }
        if (world.func_72911_I()) {
            weight *= STORM_WEIGHT;
        }
        if (ReferenceSites.burningNear(world, player)) {
            weight *= REFERENCE_WEIGHT;
        }
        if (AcousticReferences.playingNear(world, player)) {
            weight *= ACOUSTIC_WEIGHT;
        }
        return weight;
    }

    /** Test hook for the per-player weight. */
    public static double weightForTest(WorldServer world, EntityPlayerMP player) {
        return weight(world, player);
    }
}
