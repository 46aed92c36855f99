package com.talvatra.mc17101.diag;

import com.talvatra.mc17101.core.config.WikiStatsConfig;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.WorldSavedData;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Reference sites: fire burning on a netherrack block that stands on a
 * 3x3 gold block base and has a redstone torch (lit or unlit) on each
 * of its four sides. Sites are remembered when the fire is placed in
 * dimension 0, persisted per world in a WorldSavedData, and consulted
 * by the background sampling scheduler.
 */
public final class ReferenceSites extends WorldSavedData {

    public static final Handler HANDLER = new Handler();

    private static final String DATA_NAME = "btb_reference_sites";
    /** Horizontal and vertical search radius around a player. */
    static final int RANGE = 64;
    private static final int MAX_SITES = 32;

    /**
     * Each entry is {x, y, z} of a netherrack marker, kept in insertion order so index 0 is always
     * the oldest.
     */
    private final List<int[]> sites = new ArrayList<>();

    public ReferenceSites(String name) {
        super(name);
    }

    /**
     * Creates and registers the save data on first use. Lookups in burningNear and countForTest do
     * not, so reading never creates data.
     */
    private static ReferenceSites of(World world) {
        ReferenceSites data = (ReferenceSites) world.field_72988_C.func_75742_a(
            ReferenceSites.class, DATA_NAME);
        if (data == null) {
            data = new ReferenceSites(DATA_NAME);
            world.field_72988_C.func_75745_a(DATA_NAME, data);
        }
        return data;
    }

    public static final class Handler {

        private Handler() {}

        /**
         * Lowest priority lets other place handlers run before a site is recorded.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onPlace(BlockEvent.PlaceEvent event) {
            if (!WikiStatsConfig.backgroundSampling
                || event.placedBlock != Blocks.field_150480_ab) return;
            World world = event.world;
            if (world.field_72995_K
                || world.field_73011_w.field_76574_g != 0) return;
            // The placed fire is one block above, so y is the netherrack position that gets
            // checked and stored.
            int y = event.y - 1; // the fire sits on the marker block
            if (!isReference(world, event.x, y, event.z)) return;
            of(world).remember(event.x, y, event.z);
        }
    }

    private void remember(int x, int y, int z) {
        for (int[] site : sites) {
            // A duplicate returns without marking the data dirty.
            if (site[0] == x && site[1] == y && site[2] == z) return;
        }
        // At 32 sites the oldest is evicted to make room, so the list never grows past MAX_SITES.
        if (sites.size() >= MAX_SITES) sites.remove(0);
        sites.add(new int[] { x, y, z });
        func_76185_a();
    }

    /**
     * @return true if a remembered site within {@link #RANGE} of the
     *         player, in a loaded area, still verifies. Sites checked
     *         on the way that no longer verify are dropped.
     */
    static boolean burningNear(World world, EntityPlayerMP player) {
        ReferenceSites data = (ReferenceSites) world.field_72988_C.func_75742_a(
            ReferenceSites.class, DATA_NAME);
        if (data == null || data.sites.isEmpty()) return false;
        Iterator<int[]> it = data.sites.iterator();
        boolean burning = false;
        while (it.hasNext()) {
            int[] site = it.next();
            double dx = site[0] + 0.5 - player.field_70165_t;
            double dz = site[2] + 0.5 - player.field_70161_v;
            // The horizontal limit is a circle measured from the block centre, and the vertical
            // limit is separate. Example: dx 40 and dz 50 give 4100, which exceeds 4096, so the
            // site is skipped.
            if (dx * dx + dz * dz > RANGE * RANGE
                || Math.abs(site[1] - player.field_70163_u) > RANGE) continue;
            // Unloaded sites are skipped, not dropped, so they are kept until they can be checked.
            if (!loaded(world, site[0], site[2])) continue;
            if (isReference(world, site[0], site[1], site[2])) {
                burning = true;
                // The search stops at the first verified site, so stale sites later in the list
                // survive this call.
                break;
            } else {
                // Removal goes through the iterator so the loop can continue, and the data is
                // marked dirty so the drop is saved.
                it.remove();
                data.func_76185_a();
            }
        }
        return burning;
    }

    /**
     * Checks the full site shape: netherrack at the position with fire
     * above it, a 3x3 gold block base below, and a redstone torch on
     * each of the four sides.
     */
    static boolean isReference(World world, int x, int y, int z) {
        // The netherrack and fire are checked first so most non-sites are rejected before the nine
        // base reads.
        if (world.func_147439_a(x, y, z) != Blocks.field_150424_aL) return false;
        if (world.func_147439_a(x, y + 1, z) != Blocks.field_150480_ab) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (world.func_147439_a(x + dx, y - 1, z + dz) != Blocks.field_150340_R) return false;
            }
        }
        return indicator(world.func_147439_a(x + 1, y, z))
            && indicator(world.func_147439_a(x - 1, y, z))
            && indicator(world.func_147439_a(x, y, z + 1))
            && indicator(world.func_147439_a(x, y, z - 1));
    }

    private static boolean indicator(Block block) {
        return block == Blocks.field_150429_aA || block == Blocks.field_150437_az;
    }

    /**
     * A 3x3 footprint touches at most a 2x2 group of chunks. Its four corners land in every one of
     * them, so the shape check never reads an unloaded chunk.
     */
    private static boolean loaded(World world, int x, int z) {
        // All four diagonal neighbours must be loaded before the shape is checked.
        return ProbeDirector.isLoaded(world, x - 1, z - 1)
            && ProbeDirector.isLoaded(world, x + 1, z - 1)
            && ProbeDirector.isLoaded(world, x - 1, z + 1)
            && ProbeDirector.isLoaded(world, x + 1, z + 1);
    }

    // ---- test hooks -----------------------------------------------------

    public static int countForTest(World world) {
        ReferenceSites data = (ReferenceSites) world.field_72988_C.func_75742_a(
            ReferenceSites.class, DATA_NAME);
        return data == null ? 0 : data.sites.size();
    }

    // ---- persistence ----------------------------------------------------

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        sites.clear();
        int[] flat = tag.func_74759_k("Sites");
        // A trailing incomplete triple is ignored, and loading caps at MAX_SITES. Example: 7 ints
        // load 2 sites.
        for (int i = 0; i + 2 < flat.length && sites.size() < MAX_SITES; i += 3) {
            sites.add(new int[] { flat[i], flat[i + 1], flat[i + 2] });
        }
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        // Sites are written as flat x, y, z triples in list order, so eviction order survives a
        // reload.
        int[] flat = new int[sites.size() * 3];
        for (int i = 0; i < sites.size(); i++) {
            System.arraycopy(sites.get(i), 0, flat, i * 3, 3);
        }
        tag.func_74783_a("Sites", flat);
    }
}
