/*
 * Two server-side boat behaviours share one tick counter. onItemSpawn adds every boat that joins a
 * server world to a weak set. It also catches stick and plank drops near a dead boat: the first
 * such drop becomes a single boat item and records the tick, and later drops from the same wreck
 * within four ticks are cancelled. onServerTick advances the counter once per tick, prunes old
 * wreck records every 20 ticks, and sweeps each live, loaded boat's motion-extended box to break
 * any lily pads it reaches into an item. onWorldUnload removes records and boats that belong to
 * the unloaded world.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Implements both server-side boat fixes:
 *
 * <ol>
 *   <li><b>Boat destruction fix</b> - when a boat breaks apart, the stick and plank drops
 *       near the dead boat are replaced by a single boat item; further drops from the same
 *       wreck shortly afterwards are cancelled.</li>
 *
 *   <li><b>Boat path fix</b> - boats colliding with lily pads remove the pad
 *       and spawn the corresponding item drop.</li>
 * </ol>
 */
public final class BoatFixHandler {

    /**
     * Identifies a boat through its world identity and entity id.
     */
    private static final class BoatDropKey {

        /**
         * Held as a strong reference and compared by identity; records are dropped on world unload
         * or by periodic pruning.
         */
        private final World world;

        /**
         * Paired with the world because entity ids only have to be unique within a single world.
         */
        private final int boatEntityId;

        private BoatDropKey(World world, int boatEntityId) {
            this.world = world;
            this.boatEntityId = boatEntityId;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BoatDropKey)) {
                return false;
            }
            BoatDropKey other = (BoatDropKey) obj;
            // Identity comparison of the world matches the identityHashCode used in hashCode,
            // which keeps the two methods consistent for HashMap use.
            return this.world == other.world && this.boatEntityId == other.boatEntityId;
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(this.world);
            return 31 * result + this.boatEntityId;
        }
    }

    /**
     * How many server ticks a destruction record stays valid.
     * Further wreck drops from the same boat within this window are cancelled.
     */
    private static final long DROP_TIMEOUT_TICKS = 4L;

    /**
     * Records may outlive DROP_TIMEOUT_TICKS by up to this many ticks before pruning. For example,
     * a record made at tick 37 survives the prune at tick 40 (age 3) and is removed at tick 60
     * (age 23). The sameWreck check re-tests the age anyway, so late pruning never wrongly cancels
     * a drop.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;

    /**
     * Compared with the squared horizontal speed, so boats slower than about 0.032 blocks per tick
     * skip the lily pad sweep.
     */
    private static final double MIN_MOTION_THRESHOLD = 0.001;
    /**
     * The box is stretched three ticks' worth of motion ahead, so pads are cleared before the boat
     * reaches them.
     */
    private static final double LOOKAHEAD_MULTIPLIER = 3.0;
    private static final double BOUNDING_BOX_EXPAND = 0.5;
    /**
     * Serves two purposes: it makes the floored upper bound exclusive, and it is the width of a
     * lily pad cell.
     */
    private static final double COORD_ADJUST = 1.0;
    private static final double LILY_PAD_HEIGHT = 0.5;
    private static final double BLOCK_CENTER = 0.5;
    private static final int LILY_DROP_PICKUP_DELAY = 5;

    private static final int BOAT_SEARCH_RANGE = 3;

    /** Tick counter value at which a replacement boat item was dropped for a wreck. */
    private final Map<BoatDropKey, Long> boatDropLocations = new HashMap<>();

    /**
     * All server-side boats are tracked to process lily pad collisions.
     *
     * <p>Weak references prevent stale entries when the boat is not cleared otherwise.
     */
    private final Set<EntityBoat> activeBoats = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The only clock used for wreck records. It counts server ticks for all worlds together.
     */
    private long tickCounter = 0L;

    // -----------------------------------------------------------------------
    // Tick housekeeping
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire for both phases; counting only START advances the counter exactly once
        // per server tick.
        if (event.phase != TickEvent.Phase.START) return;

        this.tickCounter++;

        if (this.tickCounter % CLEANUP_INTERVAL_TICKS == 0) {
            long now = this.tickCounter;
            // Removes records whose age exceeds the timeout. For example, at tick 60 a record from
            // tick 55 (age 5) is removed.
            this.boatDropLocations.entrySet().removeIf(e -> now - e.getValue() > DROP_TIMEOUT_TICKS);
        }

        // Check for boat-lily pad collisions using active boats.
        for (EntityBoat boat : new ArrayList<>(this.activeBoats)) {
            // Dead, world-less, client-side or unloaded boats are dropped from tracking. Such a
            // boat comes back only if it joins a world again through onItemSpawn.
            if (boat == null || boat.field_70128_L || boat.field_70170_p == null || boat.field_70170_p.field_72995_K || !isLoaded(boat)) {
                this.activeBoats.remove(boat);
                continue;
            }

            handleBoatPath(boat);
        }
    }

    private static boolean isLoaded(Entity entity) {
        // The boat must be registered in a chunk, and the chunk at its stored chunk coordinates
        // must exist in the world's chunk provider.
        return entity.field_70175_ag && entity.field_70170_p.func_72863_F().func_73149_a(entity.field_70176_ah, entity.field_70164_aj);
    }

    @SubscribeEvent
    public void onWorldUnload(WorldEvent.Unload event) {
        // Only server worlds have entries, since client-side joins are ignored in onItemSpawn.
        if (event.world == null || event.world.field_72995_K) return;

        // Clean up drop tracking for the unloaded world.
        Iterator<BoatDropKey> dropIt = this.boatDropLocations.keySet().iterator();
        while (dropIt.hasNext()) {
            if (dropIt.next().world == event.world) {
                dropIt.remove();
            }
        }

        // Clean up any active boats that are in the unloaded world.
        Iterator<EntityBoat> boatIt = this.activeBoats.iterator();
        while (boatIt.hasNext()) {
            EntityBoat boat = boatIt.next();
            if (boat == null || boat.field_70170_p == event.world) {
                boatIt.remove();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Boat path fix - lily pad collision
    // -----------------------------------------------------------------------

    private void handleBoatPath(EntityBoat boat) {
        double motionX = boat.field_70159_w;
        double motionZ = boat.field_70179_y;

        // Example: motionX 0.02 and motionZ 0.02 give 0.0008, which is below 0.001, so the sweep
        // is skipped.
        if (motionX * motionX + motionZ * motionZ < MIN_MOTION_THRESHOLD) return;

        AxisAlignedBB currentBB = boat.field_70121_D;
        // The box is extended only horizontally along the motion and then padded by half a block
        // on every axis. For example, motionX 0.2 pushes the leading face 0.6 ahead before the
        // padding is added.
        AxisAlignedBB sweptBB = currentBB.func_72321_a(motionX * LOOKAHEAD_MULTIPLIER, 0.0, motionZ * LOOKAHEAD_MULTIPLIER)
            .func_72314_b(BOUNDING_BOX_EXPAND, BOUNDING_BOX_EXPAND, BOUNDING_BOX_EXPAND);

        // Lower bounds are floored, and upper bounds are floored after adding one so they act as
        // exclusive limits. For example, a max X of 12.3 gives 13, so the loop includes block 12.
        int minX = MathHelper.func_76128_c(sweptBB.field_72340_a);
        int maxX = MathHelper.func_76128_c(sweptBB.field_72336_d + COORD_ADJUST);
        int minY = MathHelper.func_76128_c(sweptBB.field_72338_b);
        int maxY = MathHelper.func_76128_c(sweptBB.field_72337_e + COORD_ADJUST);
        int minZ = MathHelper.func_76128_c(sweptBB.field_72339_c);
        int maxZ = MathHelper.func_76128_c(sweptBB.field_72334_f + COORD_ADJUST);

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    // Skips positions whose chunk is not present, so the sweep neither reads nor
                    // loads chunks that aren't there.
                    if (!boat.field_70170_p.func_72899_e(x, y, z)) continue;

                    Block block = boat.field_70170_p.func_147439_a(x, y, z);
                    if (block != Blocks.field_150392_bi) continue;

                    // Each lily pad is tested as a full-width, half-block-high box in its cell
                    // against the swept box.
                    AxisAlignedBB lilyBB = AxisAlignedBB.func_72330_a(x,
                        y,
                        z,
                        x + COORD_ADJUST,
                        y + LILY_PAD_HEIGHT,
                        z + COORD_ADJUST);

                    if (sweptBB.func_72326_a(lilyBB)) {
                        // The pad is cleared first, and then the sound, the world event and the
                        // item drop follow at the cell centre.
                        boat.field_70170_p.func_147468_f(x, y, z);

                        // Volume and pitch come from the lily pad's step sound: volume is averaged
                        // with 1, and pitch is scaled by 0.8.
                        boat.field_70170_p.func_72908_a(x + BLOCK_CENTER,
                            y + BLOCK_CENTER,
                            z + BLOCK_CENTER,
                            Blocks.field_150392_bi.field_149762_H.func_150495_a(),
                            (Blocks.field_150392_bi.field_149762_H.func_150497_c() + 1.0F) / 2.0F,
                            Blocks.field_150392_bi.field_149762_H.func_150494_d() * 0.8F);

                        // The lily pad's block id is passed as the data value of this world event.
                        boat.field_70170_p
                            .func_72926_e(2001, x, y, z, Block.func_149682_b(Blocks.field_150392_bi));

                        EntityItem item = new EntityItem(boat.field_70170_p,
                            x + BLOCK_CENTER,
                            y + BLOCK_CENTER,
                            z + BLOCK_CENTER,
                            new ItemStack(Blocks.field_150392_bi));
                        // Delays pickup of the dropped pad for five ticks.
                        item.field_145804_b = LILY_DROP_PICKUP_DELAY;
                        boat.field_70170_p.func_72838_d(item);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Boat destruction fix - wreck drops
    // -----------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onItemSpawn(EntityJoinWorldEvent event) {
        // Client-side joins are ignored, so every record and tracked boat belongs to a server
        // world.
        if (event.world.field_72995_K) return;

        // Boats return right after being tracked, so they are never treated as wreck drops.
        if (event.entity instanceof EntityBoat) {
            this.activeBoats.add((EntityBoat) event.entity);
            return;
        }
        if (!(event.entity instanceof EntityItem)) return;

        EntityItem entityItem = (EntityItem) event.entity;
        ItemStack stack = entityItem.func_92059_d();
        // Only sticks and plank items, of any metadata, are considered; every other item spawns
        // unchanged.
        if (stack.func_77973_b() != Items.field_151055_y && stack.func_77973_b() != Item.func_150898_a(Blocks.field_150344_f)) return;

        // The search box spans three blocks on each side of the drop's floored block corner.
        int x = (int) Math.floor(entityItem.field_70165_t);
        int y = (int) Math.floor(entityItem.field_70163_u);
        int z = (int) Math.floor(entityItem.field_70161_v);

        // Find the closest dead boat around the drop.
        EntityBoat nearestDeadBoat = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        AxisAlignedBB searchBox = AxisAlignedBB.func_72330_a(x - BOAT_SEARCH_RANGE,
            y - BOAT_SEARCH_RANGE,
            z - BOAT_SEARCH_RANGE,
            x + BOAT_SEARCH_RANGE,
            y + BOAT_SEARCH_RANGE,
            z + BOAT_SEARCH_RANGE);
        // Scans every loaded entity in the world for each stick or plank spawn, keeping only dead
        // boats whose box meets the search box.
        for (Object obj : event.world.field_72996_f) {
            if (!(obj instanceof EntityBoat)) continue;
            EntityBoat boat = (EntityBoat) obj;
            if (!boat.field_70128_L || boat.field_70121_D == null || !boat.field_70121_D.func_72326_a(searchBox)) continue;

            double dx = boat.field_70165_t - entityItem.field_70165_t;
            double dy = boat.field_70163_u - entityItem.field_70163_u;
            double dz = boat.field_70161_v - entityItem.field_70161_v;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq < nearestDistanceSq) {
                nearestDistanceSq = distanceSq;
                nearestDeadBoat = boat;
            }
        }

        // A stick or plank with no dead boat nearby spawns normally.
        if (nearestDeadBoat == null) return;

        BoatDropKey loc = new BoatDropKey(event.world, nearestDeadBoat.func_145782_y());
        Long previousDropTick = this.boatDropLocations.get(loc);
        // Example: a boat item dropped at tick 100 is followed by a plank at tick 103; the age is
        // 3, which is within 4, so the plank is cancelled. A plank at tick 105 would instead
        // produce another boat item.
        boolean sameWreck = previousDropTick != null && this.tickCounter - previousDropTick <= DROP_TIMEOUT_TICKS;

        if (sameWreck) {
            // A boat item has already been dropped for this wreck.
            event.setCanceled(true);
            return;
        }

        // The replacement copies the position, motion and pickup delay of the drop it replaces.
        // When it spawns, the join event fires again, but a boat item fails the stick and plank
        // test and returns early.
        EntityItem boatItem = new EntityItem(event.world,
            entityItem.field_70165_t,
            entityItem.field_70163_u,
            entityItem.field_70161_v,
            new ItemStack(Items.field_151124_az));
        boatItem.field_70159_w = entityItem.field_70159_w;
        boatItem.field_70181_x = entityItem.field_70181_x;
        boatItem.field_70179_y = entityItem.field_70179_y;
        boatItem.field_145804_b = entityItem.field_145804_b;
        // The drop is cancelled and the wreck recorded only if the boat item actually spawned;
        // otherwise the original stick or plank stays.
        if (event.world.func_72838_d(boatItem)) {
            event.setCanceled(true);
            this.boatDropLocations.put(loc, this.tickCounter);
        }
    }
}
