package com.talvatra.mc17101.world.beta;

import com.talvatra.mc17101.access.BetaWorldGenAccess;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageBetaClimate;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.WorldChunkManager;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraftforge.event.terraingen.WorldTypeEvent;
import net.minecraftforge.event.world.WorldEvent;

/**
 * World-type bridge: injects the region layer when a world's biomes are
 * created, and binds the regions once the server world exists.
 */
public final class BetaWorldGen {

    public static final BetaWorldGen INSTANCE = new BetaWorldGen();

    /** The level whose regions currently back the biome resolution. */
    private static volatile BetaRegions overworld;

    private BetaWorldGen() {
    }

    /**
     * Wraps the first two biome layers of the default and large-biome world
     * types with region layers sharing one region registry.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onInitBiomeGens(WorldTypeEvent.InitBiomeGens event) {
        // Without the modded biomes there is nothing to inject, so the vanilla chain is left
        // untouched.
        if (!BetaBiomes.available() || !BetaBiomes.stillRegistered()) {
            return;
        }
        boolean vanillaOverworld = event.worldType == WorldType.field_77137_b
                || event.worldType == WorldType.field_77135_d;
        if (!vanillaOverworld) {
            return;
        }
        // LOW priority runs after normal-priority handlers, so a chain another handler already
        // replaced is wrapped instead of discarded.
        GenLayer[] layers =
                event.newBiomeGens != null ? event.newBiomeGens : event.originalBiomeGens;
        if (layers == null || layers.length < 2) {
            return;
        }
        // Both wrappers share this one instance, so binding it later switches both layers on
        // together.
        BetaRegions regions = new BetaRegions(event.seed, layers[0]);
        event.newBiomeGens = new GenLayer[] {
                new GenLayerBetaRegion(event.seed, layers[0], 4, regions),
                new GenLayerBetaRegion(event.seed, layers[1], 1, regions) };
        BetaRegions.noteCreated(regions);
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        if (event.world.field_72995_K || event.world.field_73011_w.field_76574_g != 0) {
            return;
        }
        if (!(event.world instanceof WorldServer)) {
            return;
        }
        // Taken before the chain lookup so the noted entry is consumed even when the chain
        // supplies the regions.
        BetaRegions noted = BetaRegions.takeCreated(event.world.func_72905_C());
        // Prefer the regions found in the chunk manager's layer chain; fall
        // back to the ones noted when the layers were created.
        BetaRegions regions = regionsOf(event.world.func_72959_q());
        if (regions == null) {
            regions = noted;
        }
        if (regions == null) {
            return;
        }
        WorldServer server = (WorldServer) event.world;
        regions.bind(server);
        overworld = regions;
        // Runs after bind so the recheck sees bound regions.
        if (server.field_73059_b.field_73246_d
                instanceof BetaWorldGenAccess.Strongholds) {
            ((BetaWorldGenAccess.Strongholds) server.field_73059_b.field_73246_d)
                    .btb$recheckStrongholds();
        }
    }

    /**
     * Walks the manager's biome layer chain (at most 64 layers deep) for a
     * region layer; a wrapper without the access interface ends the walk.
     */
    static BetaRegions regionsOf(WorldChunkManager manager) {
        if (!(manager instanceof BetaWorldGenAccess.BiomeLayers)) {
            return null;
        }
        GenLayer layer =
                ((BetaWorldGenAccess.BiomeLayers) manager).btb$genBiomes();
        // The depth cap ends the walk on a cyclic or unusually deep chain.
        for (int depth = 0; layer != null && depth < 64; depth++) {
            if (layer instanceof GenLayerBetaRegion) {
                return ((GenLayerBetaRegion) layer).regions();
            }
            layer = layer instanceof BetaWorldGenAccess.LayerParent
                    ? ((BetaWorldGenAccess.LayerParent) layer).btb$parent() : null;
        }
        return null;
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        // The volatile field is read once so the check and the use see the same value; sendClimate
        // and insideRegion do the same.
        BetaRegions regions = overworld;
        // Only the bound world releases the regions; unloading any other world leaves them in
        // place.
        if (regions != null && regions.world() == event.world) {
            regions.unbind();
            overworld = null;
        }
    }

    /** Tells a joining client whether and how the modded biomes exist here. */
    public static void sendClimate(EntityPlayerMP player) {
        BetaRegions regions = overworld;
        boolean present = regions != null && BetaBiomes.available();
        NetworkHandler.sendTo(
                new MessageBetaClimate(present, present ? regions.climate.seed() : 0L), player);
        if (present) {
            BetaRegionSync.sendNow(player);
        }
    }

    public static BetaRegions overworldRegions() {
        return overworld;
    }

    public static boolean insideRegion(World world, int x, int z) {
        BetaRegions regions = overworld;
        if (regions == null || regions.world() != world) {
            return false;
        }
        // regionOf alone does not prove the point is inside; the outline test decides.
        BetaRegions.Region region = regions.regionOf(x, z);
        return region != null && region.contains(x, z);
    }

    /** Per-thread nesting depth of chunk population. */
    private static final ThreadLocal<int[]> POPULATING = new ThreadLocal<int[]>() {
        @Override protected int[] initialValue() {
            // A one-element array serves as a mutable counter, updated in place without boxing.
            return new int[1];
        }
    };

    public static void beginPopulate() {
        POPULATING.get()[0]++;
    }

    public static void endPopulate() {
        int[] depth = POPULATING.get();
        // An unmatched endPopulate leaves the count at zero instead of going negative.
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    public static boolean populating() {
        return POPULATING.get()[0] > 0;
    }

    /** Test seam: runs check with populating() held true. */
    public static void asPopulatingForTest(Runnable check) {
        beginPopulate();
        try {
            check.run();
        } finally {
            endPopulate();
        }
    }

}
