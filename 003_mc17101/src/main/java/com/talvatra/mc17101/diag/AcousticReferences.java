/*
 * Keeps a bounded static list of jukebox positions where one particular disc item started playing,
 * and answers whether any of them is still playing near a player. started() records positions only
 * on a non-remote world in dimension 0 when WikiStatsConfig.backgroundSampling is on.
 * playingNear() reads the same list and prunes it as it goes, dropping entries whose world was
 * collected, whose tick window has passed, or whose jukebox no longer holds that disc.
 */
package com.talvatra.mc17101.diag;

import com.talvatra.mc17101.core.config.WikiStatsConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.block.BlockJukebox;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Tracks jukeboxes that started playing a specific disc and reports whether one
 * is still playing near a player within a fixed tick window.
 */
public final class AcousticReferences {
    /**
     * This is the horizontal radius and the vertical half-height, in blocks. Horizontally it is
     * compared squared, so 64 becomes 4096.
     */
    static final int RANGE = 64;

    /**
     * Ticks after playback start during which a jukebox counts as playing.
     */
    static final int WINDOW_TICKS = 3020;
    /**
     * When the list is full, the oldest insertion is evicted before a new track is added.
     */
    private static final int MAX_TRACKS = 32;

    private static final class Track {
        /**
         * The weak reference keeps a track from holding an unloaded world in memory. Cleared
         * references are removed in playingNear.
         */
        final WeakReference<World> world;
        final int x;
        final int y;
        final int z;
        /**
         * This field is not final so that ageForTest can shift it.
         */
        long startedAt;

        Track(World world, int x, int y, int z, long startedAt) {
            this.world = new WeakReference<World>(world);
            this.x = x;
            this.y = y;
            this.z = z;
            this.startedAt = startedAt;
        }
    }

    private static final List<Track> TRACKS = new ArrayList<Track>();

    private AcousticReferences() {
    }

    public static void started(World world, int x, int y, int z, ItemStack disc) {
        // The disc check uses the same item that holdsTrack later looks for in the jukebox.
        if (!WikiStatsConfig.backgroundSampling
                || world.field_72995_K
                || world.field_73011_w.field_76574_g != 0
                || disc == null
                || disc.func_77973_b() != Items.field_151086_cn) {
            return;
        }

        // An earlier track at the same position in the same world is removed first. A restart
        // therefore replaces it and resets its start tick instead of adding a duplicate.
        Iterator<Track> it = TRACKS.iterator();
        while (it.hasNext()) {
            Track track = it.next();

            if (track.world.get() == world && track.x == x && track.y == y
                    && track.z == z) {
                it.remove();
            }
        }

        // Index 0 is always the oldest remaining insertion, because new tracks are appended at the
        // end.
        if (TRACKS.size() >= MAX_TRACKS) {
            TRACKS.remove(0);
        }

        TRACKS.add(new Track(world, x, y, z, world.func_82737_E()));
    }

    static boolean playingNear(World world, EntityPlayerMP player) {
        long now = world.func_82737_E();
        boolean found = false;
        Iterator<Track> it = TRACKS.iterator();

        while (it.hasNext()) {
            Track track = it.next();
            World own = track.world.get();

            if (own == null) {
                it.remove();
                continue;
            }

            if (own != world) {
                continue;
            }

            // For example, a track started at tick 1000 still counts at tick 4020 and is dropped
            // from tick 4021 on.
            if (now - track.startedAt > WINDOW_TICKS) {
                it.remove();
                continue;
            }

            double dx = (track.x + 0.5D) - player.field_70165_t;
            double dz = (track.z + 0.5D) - player.field_70161_v;

            // Tracks that are out of range or in an unloaded chunk are kept, because another
            // player or a later call may still match them.
            if ((dx * dx) + (dz * dz) > (double) (RANGE * RANGE)
                    || Math.abs(track.y - player.field_70163_u) > RANGE
                    || !ProbeDirector.isLoaded(world, track.x, track.z)) {
                continue;
            }

            TileEntity te = world.func_147438_o(track.x, track.y, track.z);

            if (holdsTrack(te)) {
                found = true;
                break;
            }

            // The tile entity no longer holds the disc, so the track is dropped. The break above
            // stops scanning at the first match, leaving any later entries unpruned until a later
            // call.
            it.remove();
        }

        return found;
    }

    private static boolean holdsTrack(TileEntity te) {
        if (!(te instanceof BlockJukebox.TileEntityJukebox)) {
            return false;
        }

        ItemStack disc = ((BlockJukebox.TileEntityJukebox) te).func_145856_a();
        return disc != null && disc.func_77973_b() == Items.field_151086_cn;
    }

    /**
     * Shifts every start tick into the past so that expiry can be triggered without waiting for
     * real ticks.
     */
    public static void ageForTest(long ticks) {
        for (Track track : TRACKS) {
            track.startedAt -= ticks;
        }
    }

    public static int windowTicksForTest() {
        return WINDOW_TICKS;
    }
}
