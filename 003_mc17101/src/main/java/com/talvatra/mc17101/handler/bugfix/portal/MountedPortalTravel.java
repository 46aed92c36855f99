/*
 * Carries a player and the living entity they ride across a dimension change together.
 * requestTravel queues one Trip per rider. At the end of each server tick, the handler drains
 * those trips and calls travelTogether. That method detaches the rider, transfers the player,
 * rebuilds the mount as a new entity in the target world and queues a Remount. Later ticks re-seat
 * the rider once the rider is tracking the rebuilt mount, or give up after a timeout. Both static
 * lists are shared by requestTravel and the tick handler, with no synchronization.
 */
package com.talvatra.mc17101.handler.bugfix.portal;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

public final class MountedPortalTravel {

    public static final MountedPortalTravel INSTANCE = new MountedPortalTravel();

    /**
     * Counted down only on ticks where the rider is not yet tracking the mount, so 100 such ticks
     * end the wait.
     */
    private static final int REMOUNT_TIMEOUT_TICKS = 100;
    /**
     * Value written to the rider's field_71088_bW just before the dimension transfer.
     */
    private static final int MOUNTED_COOLDOWN_TICKS = 60;
    /**
     * Squared distance, so the rider must be within 8 blocks of the mount to be re-seated.
     */
    private static final double REMOUNT_MAX_DISTANCE_SQ = 64.0;

    private static final List<Remount> PENDING = new ArrayList<Remount>();
    private static final List<Trip> TRIPS = new ArrayList<Trip>();

    private MountedPortalTravel() {}

    private static final class Trip {
        final UUID riderId;
        final int fromDimension;
        final int toDimension;

        Trip(UUID riderId, int fromDimension, int toDimension) {
            this.riderId = riderId;
            this.fromDimension = fromDimension;
            this.toDimension = toDimension;
        }
    }

    /**
     * Only one trip per rider UUID is kept until the next tick drains the list. The source
     * dimension is recorded so the tick can skip a rider who has already changed dimension by
     * then.
     */
    public static void requestTravel(EntityPlayerMP rider, int dimension) {
        UUID id = rider.func_110124_au();
        for (Trip trip : TRIPS) {
            if (trip.riderId.equals(id)) return;
        }
        TRIPS.add(new Trip(id, rider.field_71093_bK, dimension));
    }

    private static final class Remount {
        final UUID riderId;
        final UUID mountId;
        final int dimension;
        int ticksLeft;

        Remount(UUID riderId, UUID mountId, int dimension) {
            this.riderId = riderId;
            this.mountId = mountId;
            this.dimension = dimension;
            this.ticksLeft = REMOUNT_TIMEOUT_TICKS;
        }
    }

    /**
     * Returns the player for either end of a player-on-living-entity pair, and only when the mount
     * has no field_70154_o of its own. A player on an EntityLiving gives that player, and the
     * EntityLiving carrying a player gives the same player. A player on anything that is not an
     * EntityLiving gives null.
     */
    public static EntityPlayerMP riderOf(Entity entity) {
        if (entity instanceof EntityPlayerMP) {
            Entity mount = entity.field_70154_o;
            return mount instanceof EntityLiving && mount.field_70154_o == null ? (EntityPlayerMP) entity : null;
        }
        if (entity instanceof EntityLiving && entity.field_70154_o == null && entity.field_70153_n instanceof EntityPlayerMP) {
            return (EntityPlayerMP) entity.field_70153_n;
        }
        return null;
    }

    /**
     * Returns true once the player has arrived, even if the mount could not be moved. Returns
     * false if nothing was transferred, in which case the rider is put back on the mount where
     * possible.
     */
    public static boolean travelTogether(EntityPlayerMP rider, int dimension) {
        Entity mount = rider.field_70154_o;
        if (!(mount instanceof EntityLiving) || mount.field_70128_L || rider.field_70128_L) return false;
        if (mount.field_70154_o != null) return false;

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || !(rider.field_70170_p instanceof WorldServer)) return false;

        WorldServer origin = (WorldServer) rider.field_70170_p;
        WorldServer target = server.func_71218_a(dimension);
        if (target == null || target == origin) return false;

        // Captured before the transfer so the log can show both ends.
        String from = where(rider);

        // Detaching first means func_71027_c moves only the player, and the mount is handled
        // separately by moveMount.
        rider.func_70078_a(null);
        rider.field_71088_bW = MOUNTED_COOLDOWN_TICKS;

        rider.func_71027_c(dimension);

        // If the transfer left the rider outside the target world, the original mount is
        // reattached and the trip counts as refused.
        if (rider.field_70170_p != target) {
            rider.func_70078_a(mount);
            OnePointSevenMod.LOG.info("Mounted portal travel: {} refused at {}", rider.func_70005_c_(), from);
            return false;
        }

        try {
            Entity moved = moveMount(mount, origin, target, dimension, rider);
            OnePointSevenMod.LOG.info("Mounted portal travel: {} from {} to {}, mount {}", rider.func_70005_c_(), from, where(rider), moved == null ? "not rebuilt" : "rebuilt at " + where(moved));
            if (moved != null) {
                // Moves the rider onto the rebuilt mount's position so the later re-seat passes
                // the distance check.
                rider.field_71135_a.func_147364_a(moved.field_70165_t, moved.field_70163_u, moved.field_70161_v, rider.field_70177_z, rider.field_70125_A);
                PENDING.add(new Remount(rider.func_110124_au(), moved.func_110124_au(), dimension));
            } else {
                OnePointSevenMod.LOG.warn("Mounted portal travel: {} arrived but {} could not be placed in dimension {}; it stays at {}", rider.func_70005_c_(), EntityList.func_75621_b(mount), Integer.valueOf(dimension), where(mount));
            }
        } catch (RuntimeException failure) {
            OnePointSevenMod.LOG.warn("Mounted portal travel: moving the mount of {} failed", rider.func_70005_c_(), failure);
        }

        return true;
    }

    private static Entity moveMount(Entity mount, WorldServer origin, WorldServer target, int dimension, EntityPlayerMP rider) {
        // Sets the original mount's field_71088_bW to its own func_82147_ab value before it is
        // copied.
        mount.field_71088_bW = mount.func_82147_ab();

        // Builds a fresh entity of the same type name in the target world. The result is null when
        // that type cannot be created there.
        Entity copy = EntityList.func_75620_a(EntityList.func_75621_b(mount), target);
        if (copy == null) return null;

        // Copies state from the original mount, then overrides its dimension and position to match
        // the rider. It keeps the mount's own pitch and clears all motion so the copy does not
        // drift on arrival.
        copy.func_82141_a(mount, true);
        copy.field_71093_bK = dimension;
        copy.func_70012_b(rider.field_70165_t, rider.field_70163_u, rider.field_70161_v, rider.field_70177_z, mount.field_70125_A);
        copy.field_70179_y = 0.0D;
        copy.field_70181_x = 0.0D;
        copy.field_70159_w = 0.0D;

        // If the target world refuses the spawn, the original stays untouched in the origin world.
        if (!target.func_72838_d(copy)) return null;

        // The original is removed only after the copy has been accepted, so the mount is never
        // lost from both worlds at once.
        origin.func_72900_e(mount);
        mount.field_70128_L = true;
        origin.func_82742_i();
        target.func_82742_i();
        return copy;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (TRIPS.isEmpty() && PENDING.isEmpty()) return;

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            TRIPS.clear();
            PENDING.clear();
            return;
        }

        if (!TRIPS.isEmpty()) {
            // A snapshot is taken and cleared before travelling, so any request added during
            // travel waits for the next tick.
            List<Trip> due = new ArrayList<Trip>(TRIPS);
            TRIPS.clear();
            for (Trip trip : due) {
                WorldServer from = server.func_71218_a(trip.fromDimension);
                EntityPlayerMP rider = from == null ? null : findPlayer(from, trip.riderId);
                // Skips stale trips, such as a rider who logged out, died, dismounted or already
                // changed dimension.
                if (rider == null || rider.field_70128_L || rider.field_70154_o == null || rider.field_71093_bK != trip.fromDimension) continue;
                try {
                    travelTogether(rider, trip.toDimension);
                } catch (RuntimeException failure) {
                    OnePointSevenMod.LOG.warn("Mounted portal travel failed for {}", rider.func_70005_c_(), failure);
                }
            }
        }

        if (PENDING.isEmpty()) return;

        Iterator<Remount> it = PENDING.iterator();
        while (it.hasNext()) {
            Remount remount = it.next();
            WorldServer world = server.func_71218_a(remount.dimension);
            EntityPlayerMP rider = world == null ? null : findPlayer(world, remount.riderId);
            Entity mount = world == null ? null : findEntity(world, remount.mountId);

            // Drops the entry when either entity is gone or dead, when the rider already rides
            // something, or when the mount already carries someone.
            if (rider == null || mount == null || rider.field_70128_L || mount.field_70128_L || rider.field_70154_o != null || mount.field_70153_n != null) {
                it.remove();
                OnePointSevenMod.LOG.info("Mounted portal travel: re-seating dropped (rider {}, mount {})", rider == null ? "gone" : where(rider), mount == null ? "gone" : where(mount));
                continue;
            }

            // Re-seat only once the rider is tracking the rebuilt mount, up to the timeout
            if (!world.func_73039_n().getTrackingPlayers(mount).contains(rider)) {
                // Only ticks spent waiting use up the budget. For example, a rider still not
                // tracking after 100 checks is abandoned.
                if (--remount.ticksLeft <= 0) {
                    it.remove();
                    OnePointSevenMod.LOG.warn("Mounted portal travel: {} never saw the mount; gave up re-seating (rider {}, mount {})", rider.func_70005_c_(), where(rider), where(mount));
                }
                continue;
            }

            // Removed before the distance check, so each entry gets exactly one re-seat attempt.
            it.remove();
            if (rider.func_70068_e(mount) > REMOUNT_MAX_DISTANCE_SQ) {
                OnePointSevenMod.LOG.info("Mounted portal travel: {} too far from the mount to re-seat (rider {}, mount {})", rider.func_70005_c_(), where(rider), where(mount));
                continue;
            }

            rider.func_70078_a(mount);
            // The count is the ticks spent waiting. A rider who was already tracking on the first
            // check shows 0, and one who needed three untracked ticks first shows 3.
            OnePointSevenMod.LOG.info("Mounted portal travel: {} re-seated after {} ticks", rider.func_70005_c_(), Integer.valueOf(REMOUNT_TIMEOUT_TICKS - remount.ticksLeft));
        }
    }

    /**
     * Formats the dimension and coordinates to one decimal place for log lines only.
     */
    private static String where(Entity entity) {
        return String.format("dim %d (%.1f, %.1f, %.1f)", Integer.valueOf(entity.field_71093_bK), Double.valueOf(entity.field_70165_t), Double.valueOf(entity.field_70163_u), Double.valueOf(entity.field_70161_v));
    }

    private static EntityPlayerMP findPlayer(WorldServer world, UUID id) {
        // Searches only the world's field_73010_i list, so a player in another dimension is not
        // found.
        for (Object entry : world.field_73010_i) {
            if (entry instanceof EntityPlayerMP && ((EntityPlayerMP) entry).func_110124_au().equals(id)) {
                return (EntityPlayerMP) entry;
            }
        }
        return null;
    }

    private static Entity findEntity(WorldServer world, UUID id) {
        // Entities flagged field_70128_L are skipped, so an entity already marked dead with the
        // same UUID is not returned.
        for (Object entry : world.field_72996_f) {
            Entity entity = (Entity) entry;
            if (!entity.field_70128_L && entity.func_110124_au().equals(id)) return entity;
        }
        return null;
    }
}
