package com.talvatra.mc17101.handler.entity;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.DeathLogger;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.passive.EntityTameable;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Guards valuable entities (named, tamed, villagers) against existing twice.
 * <p>Each valuable entity is remembered by UUID. When another instance with the same UUID joins the
 * same world while the original is still alive, not travelling and held by the world, the join is
 * logged and the copy is rejected. A copy that is a forced-spawn login mount is kept for now; on the
 * next server tick its rider is moved over to the original and the copy is removed.</p>
 * <p>Entities passing through a portal are tracked between {@link #beginTravel} and
 * {@link #endTravel}; named or tamed ones are logged with their start and arrival positions.</p>
 */
public final class EntityDuplicateGuard {

    /**
     * The instance only carries the event handlers; all tracked state is static and shared.
     */
    public static final EntityDuplicateGuard INSTANCE = new EntityDuplicateGuard();
    /**
     * Last seen instance of each valuable entity, by UUID. Dead and collected entries are pruned every
     * {@link #PRUNE_INTERVAL} joins.
     */
    private static final Map<UUID, WeakReference<Entity>> SEEN = new HashMap<>();
    /**
     * Counts only joins that are stored in SEEN, not rejected duplicates.
     */
    private static final int PRUNE_INTERVAL = 512;
    private static int joinsSincePrune = 0;

    private EntityDuplicateGuard() {}

    // ---- portal travel ----

    /** Marks the entity as travelling through a portal; named or tamed ones keep their start position. */
    public static void beginTravel(Entity e) {
        // Every call adds an entry, even for an entity that is already travelling.
        TRAVELLING.add(new Travel(e, isNamedOrTamed(e) ? position(e) : null));
    }

    /**
     * Ends the travel of the entity. If the entity is dead afterwards it is remembered as retired, and
     * for named or tamed ones the trip is written to the admin log.
     */
    public static void endTravel(Entity e) {
        Travel lit = null;
        // Searched from the end, so the most recent entry is removed and any older ones stay.
        for (int i = TRAVELLING.size() - 1; i >= 0; i--) {
            if (TRAVELLING.get(i).entity == e) {
                lit = TRAVELLING.remove(i);
                break;
            }
        }
        // An entity that is still alive after travel is neither retired nor logged.
        if (lit == null || !e.field_70128_L) return;
        RETIRED.put(e, Boolean.TRUE);

        if (lit.from != null) {
            // By this point SEEN may already hold the copy that arrived under the same UUID.
            WeakReference<Entity> live = SEEN.get(e.func_110124_au());
            Entity arrived = live == null ? null : live.get();
            // It counts as arrived only if SEEN holds a different instance that is alive.
            boolean through = arrived != null && arrived != e && !arrived.field_70128_L;
            AdminLog.log("PORTAL",
                    describe(e) + " went through a portal from " + lit.from
                    + (through ? " to " + position(arrived)
                               : " and no copy arrived in " + position(e)));
        }

    }

    public static boolean retiredByTravel(Entity e) {
        return RETIRED.containsKey(e);
    }

    private static final List<Travel> TRAVELLING = new ArrayList<>();

    /**
     * Compared by identity, not by UUID.
     */
    private static boolean isTravelling(Entity e) {
        for (Travel lit : TRAVELLING) {
            if (lit.entity == e) return true;
        }
        return false;
    }

    /** An entity on its way through a portal; {@code from} is its start position, or null. */
    private static final class Travel {
        final Entity entity;
        final String from;

        Travel(Entity entity, String from) {
            this.entity = entity;
            this.from = from;
        }
    }

    /** Entities that died through portal travel. */
    private static final Map<Entity, Boolean> RETIRED = new WeakHashMap<>();

    /** Named, tamed or villager entities are guarded. */
    public static boolean isValuable(Entity entity) {
        // This differs from isNamedOrTamed only for villagers: an unnamed villager is guarded, but
        // its portal trips are not logged.
        if (!(entity instanceof EntityLiving)) return false;
        if (((EntityLiving) entity).func_94056_bM()) return true;
        if (entity instanceof EntityTameable) return ((EntityTameable) entity).func_70909_n();
        if (entity instanceof EntityHorse) return ((EntityHorse) entity).func_110248_bS();
        return entity instanceof EntityVillager;
    }

    private static boolean isNamedOrTamed(Entity entity) {
        if (!(entity instanceof EntityLiving)) return false;
        if (((EntityLiving) entity).func_94056_bM()) return true;
        if (entity instanceof EntityTameable) return ((EntityTameable) entity).func_70909_n();
        return entity instanceof EntityHorse && ((EntityHorse) entity).func_110248_bS();
    }

    /** Owner, type and custom name of the entity, for log lines. */
    public static String describe(Entity entity) {
        String ownerName = null;
        if (entity instanceof EntityTameable) {
            ownerName = DeathLogger.ownerName(entity.field_70170_p, ((EntityTameable) entity).func_152113_b());
        } else if (entity instanceof EntityHorse) {
            ownerName = DeathLogger.ownerName(entity.field_70170_p, ((EntityHorse) entity).func_152119_ch());
        }
        String type = entity.getClass().getSimpleName();
        // Strips the prefix, so EntityHorse becomes "Horse" and a line reads, for example, A
        // Horse.
        if (type.startsWith("Entity")) {
            type = type.substring("Entity".length());
        }
        StringBuilder sb = new StringBuilder(ownerName == null ? "A " : ownerName + "'s ").append(type);
        if (entity instanceof EntityLiving && ((EntityLiving) entity).func_94056_bM()) {
            sb.append(" \"").append(((EntityLiving) entity).func_94057_bL()).append('"');
        }
        return sb.toString();
    }

    /** Block position and dimension name, for log lines. */
    public static String position(Entity entity) {
        // Floor instead of a cast, so x -0.5 prints as -1, not 0.
        return (int) Math.floor(entity.field_70165_t) + ", " + (int) Math.floor(entity.field_70163_u) + ", "
                + (int) Math.floor(entity.field_70161_v) + " (" + entity.field_70170_p.field_73011_w.func_80007_l() + ")";
    }

    // ---- instance ----

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onEntityJoin(EntityJoinWorldEvent e) {
        Entity joining = e.entity;
        World world = e.world;
        if (joining == null || world == null || world.field_72995_K || !isValuable(joining)) {
            return;
        }

        UUID id = joining.func_110124_au();
        WeakReference<Entity> ref = SEEN.get(id);
        Entity original = ref == null ? null : ref.get();

        // All conditions must hold. Otherwise the joining instance replaces the stored one, for
        // example while the original is travelling or sits in another world.
        if (original != null && original != joining && !original.field_70128_L && original.field_70170_p == world
                && !isTravelling(original) && isHeldByWorld(original, world)) {
            handleDuplicate(e, original);
            return;
        }
        SEEN.put(id, new WeakReference<>(joining));
        // The counter resets only after a prune, so pruning happens once per 512 stored joins.
        if (++joinsSincePrune >= PRUNE_INTERVAL) {
            prune();
            joinsSincePrune = 0;
        }
    }

    /**
     * Whether the world actually holds the entity: in its chunk's entity list once it was added to a
     * chunk, otherwise in the loaded entity list or flagged as a forced spawn.
     */
    private static boolean isHeldByWorld(Entity entity, World world) {
        // Entities not yet placed in a chunk are checked against the loaded list or their
        // forced-spawn flag instead.
        if (!entity.field_70175_ag) return entity.field_98038_p || world.field_72996_f.contains(entity);
        // An unloaded chunk counts as not holding the entity.
        if (!world.func_72863_F().func_73149_a(entity.field_70176_ah, entity.field_70164_aj)) return false;
        Chunk chunk = world.func_72964_e(entity.field_70176_ah, entity.field_70164_aj);
        // The slot is clamped, so an out-of-range index reads the first or last list instead of
        // throwing.
        int slot = Math.max(0, Math.min(chunk.field_76645_j.length - 1, entity.field_70162_ai));
        return chunk.field_76645_j[slot].contains(entity);
    }

    private static void handleDuplicate(EntityJoinWorldEvent e, Entity original) {
        Entity joining = e.entity;
        // Forced spawns are login mounts: kept for now, their rider is moved to the original next tick.
        boolean anchored = joining.field_98038_p;

        AdminLog.log("DUPE", describe(joining) + " appeared twice: copy at "
                + position(joining) + ", original at " + position(original)
                + (anchored ? " - login mount, rider moved to the original" : " - copy rejected"));
        // A kept copy is neither cancelled nor killed; it stays in the world until the next tick.
        if (!anchored) {
            e.setCanceled(true);
            joining.func_70106_y();
        }

        // Cleaned up on the next server tick.
        PENDING.add(new Duplicate(joining, original, e.world));
    }

    private static final class Duplicate {
        final Entity copy;
        final Entity original;
        final World world;

        Duplicate(Entity copy, Entity original, World world) {
            this.copy = copy;
            this.original = original;
            this.world = world;
        }
    }

    private static final List<Duplicate> PENDING = new ArrayList<>();

    // ---- the riders of a refused twin ----

    /** How long a player rider waits for its client to track the original before giving up. */
    private static final int SEAT_TIMEOUT_TICKS = 100;  // 5 seconds on the server

    private static final class Seat {
        final EntityPlayerMP rider;
        final Entity mount;
        final WorldServer world;
        int ticksLeft = SEAT_TIMEOUT_TICKS;

        Seat(EntityPlayerMP rider, Entity mount, WorldServer world) {
            this.rider = rider;
            this.mount = mount;
            this.world = world;
        }
    }

    private static final List<Seat> SEATS = new ArrayList<>();

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase runs this, so each step happens once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        // A travel not ended within the same tick is forgotten here, so a later endTravel for it
        // finds nothing and returns.
        TRAVELLING.clear();
        if (!PENDING.isEmpty()) {
            // Copied and cleared first, so anything queued while settling waits for the next tick.
            List<Duplicate> batch = new ArrayList<>(PENDING);
            PENDING.clear();
            for (Duplicate d : batch) {
                settle(d);
            }
        }
        if (!SEATS.isEmpty()) seatRiders();
    }

    /**
     * Cleans up a duplicate one tick after its join: a rejected copy is dropped from its chunk; a kept
     * copy hands its rider to the original and is removed from the world.
     */
    private static void settle(Duplicate d) {
        Entity copy = d.copy;
        Entity original = d.original;
        World world = d.world;

        // A rejected copy: it is taken out of its chunk only when that chunk is loaded.
        if (!copy.field_98038_p && copy.field_70128_L) {
            if (copy.field_70175_ag && world.func_72863_F()
                    .func_73149_a(copy.field_70176_ah, copy.field_70164_aj)) {
                world.func_72964_e(copy.field_70176_ah, copy.field_70164_aj).func_76622_b(copy);
            }
            return;
        }

        // If the original is gone or has changed world, the kept copy and its rider are left as
        // they are.
        if (original.field_70128_L || original.field_70170_p != world) {
            return;
        }

        // Players are seated once their client tracks the original; other riders right away.
        Entity rider = copy.field_70153_n;
        if (rider != null) {
            // The rider is dismounted from the copy before it mounts anything else.
            rider.func_70078_a(null);
            if (rider instanceof EntityPlayerMP && world instanceof WorldServer) {
                SEATS.add(new Seat((EntityPlayerMP) rider, original, (WorldServer) world));
            } else {
                rider.func_70078_a(original);
            }
        }

        // Skipped when the copy already died during the tick.
        if (!copy.field_70128_L) {
            world.func_72973_f(copy);
        }
    }

    private static void seatRiders() {
        Iterator<Seat> it = SEATS.iterator();
        while (it.hasNext()) {
            Seat s = it.next();
            EntityPlayerMP rider = s.rider;
            Entity mount = s.mount;

            // Any of these ends the wait without seating: either side died or changed world, the
            // rider already rides something, or the mount already has a rider.
            boolean finished = rider.field_70128_L || rider.field_70170_p != s.world
                    || mount.field_70128_L || mount.field_70170_p != s.world
                    || rider.field_70154_o != null || mount.field_70153_n != null;
            if (finished) {
                it.remove();
                continue;
            }
            // Wait until the rider's client tracks the original, up to the timeout.
            if (!s.world.func_73039_n().getTrackingPlayers(mount).contains(rider)) {
                if (--s.ticksLeft <= 0) {
                    it.remove();
                    OnePointSevenMod.LOG.warn("Duplicate guard: {} never received the original {}; not re-seated",
                            rider.func_70005_c_(), describe(mount));
                }
                continue;
            }

            // Removed before mounting, so each seat is tried at most once.
            it.remove();
            rider.func_70078_a(mount);

        }
    }

    /** Clears all tracked state. */
    public static void resetSession() {
        SEEN.clear();
        PENDING.clear();
        SEATS.clear();
        TRAVELLING.clear();
        RETIRED.clear();
        // The prune counter resets with the map it counts for.
        joinsSincePrune = 0;
    }

    private static void prune() {
        Iterator<Map.Entry<UUID, WeakReference<Entity>>> it = SEEN.entrySet().iterator();
        while (it.hasNext()) {
            WeakReference<Entity> r = it.next().getValue();
            Entity e = r.get();
            // Entries are dropped when the entity was collected or is dead.
            if (e == null || e.field_70128_L) it.remove();
        }
    }
}
