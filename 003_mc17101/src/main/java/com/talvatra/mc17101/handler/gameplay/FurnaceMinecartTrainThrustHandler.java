/*
 * Drives groups of furnace minecarts as linked trains once per world tick, at the END phase and
 * only in worlds whose field_72995_K is false. onWorldTick collects the live furnace carts and
 * computes a rail-aligned direction for each. It then prunes and forms pairwise couplings and
 * turns them into an adjacency graph. Along that graph it spreads startup holds, adds extra push
 * to fueled carts that have fueled coupled allies, and applies spring-damper forces along each
 * coupling. Couplings, startup counters and the snapshot of locomotive ids live in static
 * WeakHashMaps keyed by World. The public queries read that state, so their answers reflect the
 * most recent completed tick.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.access.FurnaceMinecartLightAccess;
import com.talvatra.mc17101.access.FurnaceMinecartTrainAccess;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.BlockRailBase;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Instances carry no fields: onWorldTick is the only instance method, and every piece of state is
 * in the static per-World maps, so all instances and static callers share one view per world.
 */
public final class FurnaceMinecartTrainThrustHandler {

    /** Thrust of a single powered locomotive. */
    public static final double LOCOMOTIVE_THRUST = 0.0725;

    /**
     * Velocity added at the end of the world tick for each counted ally of a
     * fueled locomotive.
     *
     * Each fueled locomotive is credited with at most two same-component
     * formation allies, so longer assemblies do not multiply this force
     * indefinitely as more furnace carts are added.
     */
    private static final double END_TICK_IMPULSE_PER_ALLY = 0.020879999999999996;
    /**
     * Caps the ally count used for the end-tick push. With four fueled carts coupled in a row,
     * each still counts two allies and gets 2 × 0.02088 ≈ 0.04176 per tick.
     */
    private static final int MAX_COUNTED_ALLIES = 2;

    /**
     * stronglyOpposes treats two unit directions whose dot product is -0.5 or lower as opposed,
     * which for unit vectors means 120 degrees or more apart.
     */
    private static final double ALIGNMENT_MIN_DOT = 0.50;
    /**
     * Horizontal vectors shorter than this count as having no direction. The same value is the
     * minimum coupling length for forces and the tolerance orientAlong allows before flipping a
     * direction.
     */
    private static final double DIRECTION_EPSILON = 0.01;

    /**
     * Squared centre distances within which locomotives couple, and beyond
     * which an existing coupling is dropped. The retain distance is larger
     * than the acquisition distance.
     */
    private static final double COUPLING_ACQUIRE_DISTANCE_SQ = 2.25 * 2.25;
    /**
     * A coupling longer than this counts as stretched for the divergence test. Its value equals
     * the acquire distance, so anything beyond the range at which couplings form can start the
     * release counter.
     */
    private static final double COUPLING_DIVERGENCE_DISTANCE_SQ = 2.25 * 2.25;
    /**
     * 5.5 squared is 30.25. Any coupling whose ends are farther apart than this is dropped at
     * once, and areCoupled answers false beyond it even if the map still holds the pair.
     */
    private static final double COUPLING_RETAIN_DISTANCE_SQ = 5.5 * 5.5;
    /**
     * A stretched coupling whose carts' directions have an absolute dot product below 0.8 is
     * treated as diverging. Taking the absolute value means reversed but parallel carts still
     * count as aligned.
     */
    private static final double COUPLING_DIVERGENCE_MAX_ABS_DOT = 0.80;
    /**
     * The squared distance must grow by more than 0.01 from one tick to the next for the pair to
     * count as separating.
     */
    private static final double COUPLING_SEPARATING_EPSILON_SQ = 0.01;
    /**
     * Number of consecutive stretched, misaligned, separating ticks after which
     * shouldReleaseForDivergence drops the coupling.
     */
    private static final int COUPLING_DIVERGENCE_RELEASE_TICKS = 8;
    /**
     * Rest length of a coupling between two fueled carts. A shorter link is pushed apart and a
     * longer one is pulled together.
     */
    private static final double COUPLING_TARGET_GAP = 1.4;
    /**
     * A coupling with an unfueled end gets no force until it is longer than 2.0, and then it is
     * pulled back toward 2.0. It is never pushed apart.
     */
    private static final double COLD_COUPLING_SLACK_GAP = 2.0;
    /**
     * Force per block of gap error; a gap of 2.0 against the target 1.4 gives (0.6 × 0.08) = 0.048
     * before damping.
     */
    private static final double COUPLING_SPRING = 0.08;
    /**
     * Weight applied to the relative speed along the coupling. Separating ends add pull, and
     * closing ends reduce it.
     */
    private static final double COUPLING_DAMPING = 0.20;
    /**
     * Largest coupling impulse per tick while the ends are within COUPLING_CATCHUP_GAP of each
     * other.
     */
    private static final double COUPLING_NORMAL_LIMIT = 0.08;
    /**
     * Larger limit used once the gap exceeds COUPLING_CATCHUP_GAP, so a trailing cart that has
     * fallen behind can close the distance faster.
     */
    private static final double COUPLING_CATCHUP_LIMIT = 0.10;
    private static final double COUPLING_CATCHUP_GAP = 2.5;
    /**
     * Largest sideways offset from a rail direction that still counts as being on the same line.
     * It rejects carts on an adjacent parallel track roughly one block away.
     */
    private static final double COUPLING_ACQUIRE_CORRIDOR = 0.95;

    /**
     * 0.6 squared: a minecart whose centre lies within 0.6 of the straight segment between two
     * candidates blocks them from coupling.
     */
    private static final double COUPLING_INTERMEDIATE_CORRIDOR_SQ =
            0.36;
    /**
     * Largest height difference at which carts may couple or a rider may count as next to a chain
     * end.
     */
    private static final double COUPLING_ACQUIRE_MAX_VERTICAL = 1.25;
    /**
     * Smallest projection along a direction for a neighbour to count as ahead or behind rather
     * than beside. It also lets a wagon up to 0.25 ahead still count as trailing.
     */
    private static final double MIN_FORWARD_PROJECTION = 0.25;

    /** Wider trailing corridor used when an owner retains an existing wagon claim. */
    private static final double OWNER_RETAIN_CORRIDOR = 1.50;
    /**
     * Squared distances within this of each other are treated as ties, which are then settled by
     * lower entity id.
     */
    private static final double OWNER_DISTANCE_EPSILON = 1.0e-6;

    /** Server ticks a chain stays held after its startup delay is armed. */
    public static final int STARTUP_DELAY_TICKS = 60;

    /**
     * Per world, maps pairKey of the two cart ids to their Coupling. The whole entry is removed
     * when a tick finds no furnace carts, and refreshCouplings recreates it.
     */
    private static final Map<World, Map<Long, Coupling>> COUPLINGS_BY_WORLD =
            new WeakHashMap<>();
    /**
     * Per world, maps a locomotive id to the remaining startup-hold ticks. Entries are written by
     * armStartupDelay, widened to whole components by propagateStartupHolds, and counted down by
     * advanceStartupHolds.
     */
    private static final Map<World, Map<Integer, Integer>> STARTUP_DELAYS_BY_WORLD =
            new WeakHashMap<>();
    /**
     * Ids whose counter reached 1 and have already been held for their extra final tick; on their
     * next advance they are released.
     */
    private static final Map<World, Set<Integer>>
            STARTUP_RELEASE_PENDING_BY_WORLD = new WeakHashMap<>();
    /**
     * Ids of the live furnace carts seen in the last tick. The public queries iterate these
     * instead of scanning the world's entity list.
     */
    private static final Map<World, int[]> LOCOMOTIVE_IDS_BY_WORLD =
            new WeakHashMap<>();
    /**
     * Shared empty result for worlds with no snapshot, so callers can loop without a null check.
     */
    private static final int[] NO_LOCOMOTIVES = new int[0];

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        // Only the END phase of worlds with field_72995_K false is processed. The public queries
        // refuse or return defaults for such worlds in the same way.
        if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) {
            return;
        }

        List<EntityMinecartFurnace> locomotives = null;
        List<EntityMinecartFurnace> fueledLocomotives = null;
        // Both lists are created lazily, so a world with no furnace carts allocates nothing before
        // the early return below.
        for (Object obj : event.world.field_72996_f) {
            if (!(obj instanceof EntityMinecartFurnace)) continue;
            EntityMinecartFurnace cart = (EntityMinecartFurnace) obj;
            // Carts flagged field_70128_L are left out entirely. They get no coupling, no index
            // entry and no force, and any coupling to them is pruned this tick.
            if (cart.field_70128_L) continue;
            if (locomotives == null) {
                locomotives = new ArrayList<>();
            }
            locomotives.add(cart);
            if (!isFueled(cart)) continue;
            if (fueledLocomotives == null) {
                fueledLocomotives = new ArrayList<>();
            }
            fueledLocomotives.add(cart);
        }

        // With no furnace carts left, all four per-world entries are dropped, so stale couplings
        // and holds cannot outlive the carts.
        if (locomotives == null) {
            LOCOMOTIVE_IDS_BY_WORLD.remove(event.world);
            COUPLINGS_BY_WORLD.remove(event.world);
            STARTUP_DELAYS_BY_WORLD.remove(event.world);
            STARTUP_RELEASE_PENDING_BY_WORLD.remove(event.world);
            return;
        }

        // Snapshot of every live furnace cart id, fueled or not. This is what knownLocomotiveIds
        // returns to the public queries until the next tick.
        int[] knownLocomotives = new int[locomotives.size()];
        for (int i = 0; i < knownLocomotives.length; i++) {
            knownLocomotives[i] = locomotives.get(i).func_145782_y();
        }
        LOCOMOTIVE_IDS_BY_WORLD.put(event.world, knownLocomotives);

        Map<Integer, EntityMinecartFurnace> cartById =
                indexLocomotives(locomotives);
        // Directions are computed before coupling refresh because pruning, orientation and
        // new-coupling checks all compare them.
        Map<Integer, double[]> directionById = buildDirections(locomotives);
        Map<Long, Coupling> couplings = refreshCouplings(
                event.world, locomotives, cartById, directionById);
        Map<Integer, List<Integer>> adjacency =
                buildAdjacency(cartById.keySet(), couplings);

        // The held set is filled from the stored delays and the fresh adjacency before any force
        // is applied, so a held train gets no push this tick.
        Set<Integer> startupHeldIds = new HashSet<>();
        propagateStartupHolds(event.world, cartById, adjacency, startupHeldIds);
        alignStartupDirectionsToRiddenTail(
                event.world, cartById, adjacency, couplings, startupHeldIds);

        // When nothing is fueled, no impulse or coupling force can apply, because mechanically
        // active sets grow only from fueled carts. Holds still count down, though.
        if (fueledLocomotives == null) {
            advanceStartupHolds(event.world, startupHeldIds);
            return;
        }

        Map<Integer, Integer> alliesById =
                buildAllyCounts(fueledLocomotives, cartById, adjacency);
        for (EntityMinecartFurnace locomotive : fueledLocomotives) {
            // Held locomotives are skipped here and in applyCouplingForces, so a whole held
            // component stays unpushed.
            if (startupHeldIds.contains(locomotive.func_145782_y())) continue;

            Integer alliesValue = alliesById.get(locomotive.func_145782_y());
            int allies = alliesValue == null ? 0 : alliesValue;
            // A fueled cart with no fueled coupled neighbour has zero allies and gets no extra
            // impulse.
            if (allies <= 0) continue;
            applyEndTickImpulse(locomotive, allies);
        }

        // Directions are rebuilt after the impulses because forwardRailTangent can fall back to
        // field_70159_w/field_70179_y, which the impulses just changed.
        refreshDirections(locomotives, directionById);
        applyCouplingForces(
                locomotives, couplings, startupHeldIds, cartById,
                directionById, adjacency);
        // Linked-cart control runs after all velocity changes from this handler have been applied
        // to the fueled carts.
        for (EntityMinecartFurnace locomotive : fueledLocomotives) {
            if (locomotive instanceof FurnaceMinecartTrainAccess) {
                ((FurnaceMinecartTrainAccess) locomotive)
                        .btb$applyLinkedCartControl();
            }
        }
        // A second propagation picks up delays added or changed since the first pass, then the
        // countdown runs once on that final held set.
        propagateStartupHolds(event.world, cartById, adjacency, startupHeldIds);
        advanceStartupHolds(event.world, startupHeldIds);
    }

    /**
     * A cart counts as fueled only if it is not field_70128_L, implements
     * FurnaceMinecartLightAccess and btb$isFueledForLight returns true. Every fuel check in this
     * handler goes through here.
     */
    private static boolean isFueled(EntityMinecartFurnace cart) {
        return !cart.field_70128_L
                && cart instanceof FurnaceMinecartLightAccess
                && ((FurnaceMinecartLightAccess) cart).btb$isFueledForLight();
    }

    /**
     * Holds the cart and every locomotive coupled to it for
     * STARTUP_DELAY_TICKS server ticks.
     */
    public static void armStartupDelay(EntityMinecartFurnace cart) {
        // Does nothing on a null cart or world, or where field_72995_K is set, so delays are only
        // stored for the same worlds onWorldTick processes.
        if (cart == null || cart.field_70170_p == null || cart.field_70170_p.field_72995_K) return;

        Map<Integer, Integer> delays = STARTUP_DELAYS_BY_WORLD.get(cart.field_70170_p);
        if (delays == null) {
            delays = new HashMap<>();
            STARTUP_DELAYS_BY_WORLD.put(cart.field_70170_p, delays);
        }

        // Breadth-first walk over the last tick's couplings, scanning every coupling per visited
        // id. Without a couplings entry, only the cart itself is armed.
        Set<Integer> component = new HashSet<>();
        List<Integer> pending = new ArrayList<>();
        component.add(cart.func_145782_y());
        pending.add(cart.func_145782_y());
        Map<Long, Coupling> couplings = COUPLINGS_BY_WORLD.get(cart.field_70170_p);
        if (couplings != null) {
            for (int index = 0; index < pending.size(); index++) {
                int currentId = pending.get(index);
                for (Coupling coupling : couplings.values()) {
                    // -1 marks no match, which relies on entity ids being non-negative.
                    int neighborId = -1;
                    if (coupling.firstId == currentId) {
                        neighborId = coupling.secondId;
                    } else if (coupling.secondId == currentId) {
                        neighborId = coupling.firstId;
                    }
                    if (neighborId >= 0 && component.add(neighborId)) {
                        pending.add(neighborId);
                    }
                }
            }
        }

        Set<Integer> releasePending =
                STARTUP_RELEASE_PENDING_BY_WORLD.get(cart.field_70170_p);
        // Every member is reset to the full 60 ticks and dropped from the release-pending set, so
        // re-arming mid-countdown restarts the final extra tick as well.
        for (int id : component) {
            delays.put(id, STARTUP_DELAY_TICKS);
            if (releasePending != null) releasePending.remove(id);
        }
    }

    /**
     * Reads the stored counter directly. A cart coupled to a held train only reads as held after
     * propagateStartupHolds has copied the delay to it, and a counter of 1 still reports held.
     */
    public static boolean isStartupHeld(EntityMinecartFurnace cart) {
        if (cart == null || cart.field_70170_p == null || cart.field_70170_p.field_72995_K) {
            return false;
        }
        Map<Integer, Integer> delays = STARTUP_DELAYS_BY_WORLD.get(cart.field_70170_p);
        Integer ticks = delays == null ? null : delays.get(cart.func_145782_y());
        return ticks != null && ticks > 0;
    }

    /**
     * Rebuilds heldIds from scratch. Each connected component of the current adjacency takes the
     * largest delay of any member, and that value is written back to every member. For example, if
     * A has 40 ticks left and B has none, and they are now coupled, both become held at 40.
     */
    private static void propagateStartupHolds(
            World world,
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, List<Integer>> adjacency,
            Set<Integer> heldIds) {
        heldIds.clear();
        Map<Integer, Integer> delays = STARTUP_DELAYS_BY_WORLD.get(world);
        if (delays == null || delays.isEmpty()) return;

        // Delays for ids that are no longer live furnace carts are pruned first, so they cannot
        // hold a component.
        Iterator<Map.Entry<Integer, Integer>> iterator = delays.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!cartById.containsKey(iterator.next().getKey())) iterator.remove();
        }
        // With every counter pruned, both hold maps for the world are dropped.
        if (delays.isEmpty()) {
            STARTUP_DELAYS_BY_WORLD.remove(world);
            STARTUP_RELEASE_PENDING_BY_WORLD.remove(world);
            return;
        }

        Set<Integer> visited = new HashSet<>();
        // visited is shared across start ids, so each component is walked only once.
        for (Integer startId : cartById.keySet()) {
            if (!visited.add(startId)) continue;

            List<Integer> component = new ArrayList<>();
            List<Integer> pending = new ArrayList<>();
            pending.add(startId);
            int maximumDelay = 0;
            for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
                Integer currentId = pending.get(pendingIndex);
                component.add(currentId);

                Integer delay = delays.get(currentId);
                if (delay != null) maximumDelay = Math.max(maximumDelay, delay);

                List<Integer> neighbors = adjacency.get(currentId);
                if (neighbors == null) continue;
                for (Integer neighborId : neighbors) {
                    if (visited.add(neighborId)) pending.add(neighborId);
                }
            }
            // A component whose members have no stored delay is left out of heldIds and gets no
            // delay entries.
            if (maximumDelay <= 0) continue;

            for (Integer id : component) {
                heldIds.add(id);
                delays.put(id, maximumDelay);
            }
        }
    }

    /**
     * Counts down the held ids. Values above 1 decrement and clear the pending mark. The first
     * time a value is 1, the id is marked pending and kept at 1. The next time it is released. An
     * id armed at 3 therefore reads 3, 2, 1, 1 across its advances before its entry is removed.
     */
    private static void advanceStartupHolds(World world, Set<Integer> heldIds) {
        Map<Integer, Integer> delays = STARTUP_DELAYS_BY_WORLD.get(world);
        if (delays == null) return;

        Set<Integer> releasePending =
                STARTUP_RELEASE_PENDING_BY_WORLD.get(world);
        if (releasePending == null) {
            releasePending = new HashSet<>();
            STARTUP_RELEASE_PENDING_BY_WORLD.put(world, releasePending);
        }

        for (Integer id : heldIds) {
            Integer ticks = delays.get(id);
            if (ticks == null) {
                releasePending.remove(id);
            } else if (ticks > 1) {
                delays.put(id, ticks - 1);
                releasePending.remove(id);
            } else if (releasePending.add(id)) {
                // Hold for one more update before releasing.
                delays.put(id, 1);
            } else {
                delays.remove(id);
                releasePending.remove(id);
            }
        }
        // Removes map entries as they empty, so a world with no active holds keeps no state in
        // either hold map.
        if (delays.isEmpty()) {
            STARTUP_DELAYS_BY_WORLD.remove(world);
            STARTUP_RELEASE_PENDING_BY_WORLD.remove(world);
        } else if (releasePending.isEmpty()) {
            STARTUP_RELEASE_PENDING_BY_WORLD.remove(world);
        }
    }

    /**
     * Orients each startup-held chain away from a player-ridden cart found
     * next to one of its end locomotives.
     */
    private static void alignStartupDirectionsToRiddenTail(
            World world, Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, List<Integer>> adjacency, Map<Long, Coupling> couplings,
            Set<Integer> startupHeldIds) {
        // Only startup-held components are re-oriented. The walk follows only neighbours that are
        // themselves held.
        if (startupHeldIds.isEmpty()) return;
        Set<Integer> visited = new HashSet<>();
        for (Integer startId : startupHeldIds) {
            if (!visited.add(startId)) continue;
            List<Integer> component = new ArrayList<>();
            List<Integer> pending = new ArrayList<>();
            pending.add(startId);
            for (int index = 0; index < pending.size(); index++) {
                Integer currentId = pending.get(index);
                component.add(currentId);
                List<Integer> neighbors = adjacency.get(currentId);
                if (neighbors == null) continue;
                for (Integer neighborId : neighbors) {
                    if (startupHeldIds.contains(neighborId) && visited.add(neighborId)) {
                        pending.add(neighborId);
                    }
                }
            }

            // End candidates are members with at most one neighbour, which includes a lone cart.
            // Each is checked against every non-furnace minecart on a rail whose field_70153_n is
            // an EntityPlayer.
            EntityMinecartFurnace tail = null;
            EntityMinecart rider = null;
            double nearestDistanceSq = Double.MAX_VALUE;
            boolean riderOwnedByTail = false;
            for (Integer id : component) {
                List<Integer> neighbors = adjacency.get(id);
                if (neighbors != null && neighbors.size() > 1) continue;

                EntityMinecartFurnace candidate = cartById.get(id);
                if (candidate == null) continue;
                double[] candidateDirection = forwardRailTangent(candidate);
                for (Object obj : world.field_72996_f) {
                    if (!(obj instanceof EntityMinecart)
                            || obj instanceof EntityMinecartFurnace) {
                        continue;
                    }
                    EntityMinecart possibleRider = (EntityMinecart) obj;
                    if (possibleRider.field_70128_L
                            || !(possibleRider.field_70153_n instanceof EntityPlayer)) {
                        continue;
                    }
                    if (!isOnRail(possibleRider)) continue;

                    double distanceSq =
                            candidate.func_70068_e(possibleRider);
                    double offsetX = possibleRider.field_70165_t - candidate.field_70165_t;
                    double offsetZ = possibleRider.field_70161_v - candidate.field_70161_v;
                    boolean candidateOwnsRider =
                            candidate instanceof FurnaceMinecartTrainAccess
                            && ((FurnaceMinecartTrainAccess) candidate)
                            .btb$isActiveTrainMember(possibleRider);
                    // A rider is rejected if it is beyond acquire range, too high or low, off the
                    // candidate's rail line, or if the candidate does not lie along the rider's
                    // own rail axis. Once a rider reported by btb$isActiveTrainMember has been
                    // chosen, unreported riders are skipped. Within the same report status, only a
                    // strictly nearer one replaces the current pick.
                    if (distanceSq > COUPLING_ACQUIRE_DISTANCE_SQ
                            || (riderOwnedByTail && !candidateOwnsRider)
                            || (riderOwnedByTail == candidateOwnsRider
                            && distanceSq >= nearestDistanceSq)
                            || Math.abs(possibleRider.field_70163_u - candidate.field_70163_u)
                            > COUPLING_ACQUIRE_MAX_VERTICAL
                            || !liesAlongRailTangent(
                            offsetX, offsetZ, candidateDirection)
                            || !liesAlongRailTangent(
                            -offsetX, -offsetZ,
                            localRailAxis(possibleRider))) {
                        continue;
                    }
                    tail = candidate;
                    rider = possibleRider;
                    nearestDistanceSq = distanceSq;
                    riderOwnedByTail = candidateOwnsRider;
                }
            }
            // At most one tail and rider per component are used, and only when some end qualified.
            if (tail != null && rider != null) {
                orientLocomotiveChainFromTail(
                        tail, rider, cartById, adjacency, couplings);
            }
        }
    }

    /**
     * Walks from the tail across the component. Because refreshCouplings never links carts that
     * are already connected and caps each cart at two couplings, components are simple chains and
     * the walk ends. Each cart's rail tangent is flipped to point toward the next cart. The last
     * cart keeps the previous-to-current heading, and a lone cart points away from the rider. So
     * the chain ends up driving away from the ridden cart.
     */
    private static void orientLocomotiveChainFromTail(
            EntityMinecartFurnace tail, EntityMinecart rider,
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, List<Integer>> adjacency,
            Map<Long, Coupling> couplings) {
        EntityMinecartFurnace previous = null;
        EntityMinecartFurnace cart = tail;
        while (cart != null) {
            int currentId = cart.func_145782_y();
            EntityMinecartFurnace next = null;
            List<Integer> neighbors = adjacency.get(currentId);
            if (neighbors != null) {
                // Takes the first neighbour that is not the cart just visited. With at most two
                // neighbours, this is the only onward cart.
                for (Integer neighborId : neighbors) {
                    if (previous == null
                            || neighborId != previous.func_145782_y()) {
                        next = cartById.get(neighborId);
                        break;
                    }
                }
            }

            double referenceX;
            double referenceZ;
            if (next != null) {
                referenceX = next.field_70165_t - cart.field_70165_t;
                referenceZ = next.field_70161_v - cart.field_70161_v;
            } else if (previous != null) {
                referenceX = cart.field_70165_t - previous.field_70165_t;
                referenceZ = cart.field_70161_v - previous.field_70161_v;
            } else {
                referenceX = cart.field_70165_t - rider.field_70165_t;
                referenceZ = cart.field_70161_v - rider.field_70161_v;
            }

            double[] forward = orientAlong(
                    forwardRailTangent(cart), referenceX, referenceZ);
            // Only fueled carts get field_94111_a/field_94109_b rewritten, while every visited
            // coupling still gets its front set.
            if (isFueled(cart)) {
                cart.field_94111_a = forward[0];
                cart.field_94109_b = forward[1];
            }
            // The front of each coupling becomes the cart farther from the tail, matching the
            // direction just written.
            if (next != null) {
                Coupling coupling = couplings.get(
                        pairKey(currentId, next.func_145782_y()));
                if (coupling != null) {
                    coupling.frontId = next.func_145782_y();
                }
            }
            previous = cart;
            cart = next;
        }
    }

    /**
     * Direction comes from field_94111_a/field_94109_b, or from field_70159_w/field_70179_y when
     * that pair is shorter than 0.01. The impulse is added along that unit vector. For example,
     * with 2 allies and direction (0.6, 0.8), 0.04176 is split into +0.025056 and +0.033408. If
     * both vectors are near zero, nothing is added.
     */
    private static void applyEndTickImpulse(EntityMinecartFurnace cart, int allies) {
        // Fall back to the current motion when no push direction is set.
        double directionX = cart.field_94111_a;
        double directionZ = cart.field_94109_b;
        double directionLength = horizontalLength(directionX, directionZ);
        if (directionLength < DIRECTION_EPSILON) {
            directionX = cart.field_70159_w;
            directionZ = cart.field_70179_y;
            directionLength = horizontalLength(directionX, directionZ);
        }
        if (directionLength < DIRECTION_EPSILON) return;

        // The cap is applied again here even though buildAllyCounts already limits the count.
        double impulse = END_TICK_IMPULSE_PER_ALLY * Math.min(
                allies, MAX_COUNTED_ALLIES);
        cart.field_70159_w += (directionX / directionLength) * impulse;
        cart.field_70179_y += (directionZ / directionLength) * impulse;
    }

    /**
     * Whether the locomotive is the preferred owner of the wagon. Ties are
     * decided deterministically by entity id. Each locomotive may claim only
     * carts trailing within the corridor behind its driving direction.
     */
    public static boolean isPreferredWagonOwner(EntityMinecartFurnace locomotive,
            EntityMinecart wagon, double maxDistanceSq) {
        // New claims use the narrower acquire corridor of 0.95.
        return isPreferredWagonOwner(
                locomotive, wagon, maxDistanceSq, false);
    }

    /**
     * Whether an owner keeps an existing wagon claim. Outside a startup hold
     * any fueled on-rail owner in range keeps it; while held, the owner must
     * still win the preference check using the wider retain corridor.
     */
    public static boolean retainsPreferredWagonOwner(
            EntityMinecartFurnace locomotive, EntityMinecart wagon,
            double maxDistanceSq) {
        // These are the same preconditions as the preference check. Outside a startup hold, they
        // alone keep the claim, so a moving train keeps wagons without re-running the contest
        // against other locomotives.
        if (!isFueled(locomotive) || wagon == null || wagon.field_70128_L
                || locomotive.field_70170_p != wagon.field_70170_p
                || locomotive.func_70068_e(wagon) > maxDistanceSq
                || !isOnRail(locomotive) || !isOnRail(wagon)) {
            return false;
        }
        if (!isStartupHeld(locomotive)) return true;
        return isPreferredWagonOwner(
                locomotive, wagon, maxDistanceSq, true);
    }

    /**
     * A locomotive wins the wagon only if it is fueled and on rail, no closer end of its own
     * coupled chain qualifies, and the wagon trails it. It must also beat every other eligible
     * fueled locomotive in the last tick's snapshot on squared distance, with ties settled by
     * lower id.
     */
    private static boolean isPreferredWagonOwner(
            EntityMinecartFurnace locomotive, EntityMinecart wagon,
            double maxDistanceSq, boolean retainingExisting) {
        if (!isFueled(locomotive) || wagon == null || wagon.field_70128_L
                || locomotive.field_70170_p != wagon.field_70170_p
                || locomotive.func_70068_e(wagon) > maxDistanceSq
                || !isOnRail(locomotive) || !isOnRail(wagon)) {
            return false;
        }
        // Middle cars of a chain, and ends that have a nearer qualifying end in the same chain,
        // defer here before any contest.
        if (hasCloserComponentLocomotive(locomotive, wagon)) return false;

        double[] locomotiveDirection = forwardRailTangent(locomotive);
        double retainCorridor = retainingExisting
                ? OWNER_RETAIN_CORRIDOR : COUPLING_ACQUIRE_CORRIDOR;
        // The wagon must lie no more than 0.25 ahead along the locomotive's direction and within
        // the corridor sideways.
        if (!isTrailingInCorridor(locomotive, wagon, locomotiveDirection,
                retainCorridor)) {
            return false;
        }
        EntityMinecartFurnace winner = locomotive;
        double winnerDistanceSq = locomotive.func_70068_e(wagon);
        // Rivals are resolved by id through func_73045_a from the snapshot, so carts that appeared
        // since the last tick are not considered.
        for (int id : knownLocomotiveIds(locomotive.field_70170_p)) {
            Entity entity = locomotive.field_70170_p.func_73045_a(id);
            if (!(entity instanceof EntityMinecartFurnace)
                    || entity == locomotive) {
                continue;
            }
            EntityMinecartFurnace candidate = (EntityMinecartFurnace) entity;
            if (!isFueled(candidate) || !isOnRail(candidate)) continue;

            double candidateDistanceSq =
                    candidate.func_70068_e(wagon);
            if (candidateDistanceSq > maxDistanceSq
                    || hasCloserComponentLocomotive(candidate, wagon)) {
                continue;
            }
            double[] candidateDirection = forwardRailTangent(candidate);
            // Rivals heading strongly against this locomotive are ignored, and rivals always use
            // the acquire corridor even when this locomotive is retaining a claim.
            if (stronglyOpposes(locomotiveDirection, candidateDirection)
                    || !isTrailingInCorridor(candidate, wagon,
                    candidateDirection, COUPLING_ACQUIRE_CORRIDOR)) {
                continue;
            }
            // Replacement rule: a rival wins if it is closer by more than 1e-6. Within 1e-6 it is
            // a tie, and the lower id wins. For example, distances 4.0 and 4.0000005 tie, so the
            // cart with the smaller id is kept.
            if (candidateDistanceSq + OWNER_DISTANCE_EPSILON < winnerDistanceSq
                    || Math.abs(candidateDistanceSq - winnerDistanceSq)
                    <= OWNER_DISTANCE_EPSILON
                    && candidate.func_145782_y() < winner.func_145782_y()) {
                winner = candidate;
                winnerDistanceSq = candidateDistanceSq;
            }
        }
        return winner == locomotive;
    }

    /**
     * Both carts must be fueled, on rail, in the same world and within the retain distance. A
     * coupling must also exist for the pair in the last tick's map.
     */
    public static boolean areCoupled(EntityMinecartFurnace first, EntityMinecartFurnace second) {
        if (first == null || second == null || first.field_70170_p != second.field_70170_p
                || !isFueled(first) || !isFueled(second)
                || !isOnRail(first) || !isOnRail(second)) {
            return false;
        }
        if (first.func_70068_e(second) > COUPLING_RETAIN_DISTANCE_SQ) return false;

        Map<Long, Coupling> couplings = COUPLINGS_BY_WORLD.get(first.field_70170_p);
        return couplings != null
                && couplings.containsKey(pairKey(first.func_145782_y(), second.func_145782_y()));
    }

    /**
     * Reports whether two carts currently form an established active train:
     * locomotives of one coupled component with a fueled member, carts both
     * claimed by one locomotive, or a claimed cart and a locomotive in its
     * owner's component.
     */
    public static boolean areInSameEstablishedTrain(
            EntityMinecart first, EntityMinecart second) {
        // Same-world, distinct, not field_70128_L carts only.
        if (first == null || second == null || first == second
                || first.field_70170_p != second.field_70170_p
                || first.field_70128_L || second.field_70128_L) {
            return false;
        }
        int[] locomotiveIds = knownLocomotiveIds(first.field_70170_p);
        // Without a locomotive snapshot no train is established, which also covers worlds
        // onWorldTick skips.
        if (locomotiveIds.length == 0 || !isOnRail(first) || !isOnRail(second)) {
            return false;
        }
        // Two furnace carts in one coupled component that has a fueled member form a train with no
        // ownership needed.
        if (first instanceof EntityMinecartFurnace
                && second instanceof EntityMinecartFurnace
                && areInSameLocomotiveComponent(
                (EntityMinecartFurnace) first,
                (EntityMinecartFurnace) second)) {
            return true;
        }
        // Otherwise some locomotive implementing FurnaceMinecartTrainAccess must report one cart
        // through btb$isActiveTrainMember. The other cart must also be reported by it, or be a
        // furnace cart in that locomotive's coupled component.
        for (int id : locomotiveIds) {
            Entity entity = first.field_70170_p.func_73045_a(id);
            if (!(entity instanceof EntityMinecartFurnace)
                    || !(entity instanceof FurnaceMinecartTrainAccess)) {
                continue;
            }
            EntityMinecartFurnace locomotive = (EntityMinecartFurnace) entity;
            FurnaceMinecartTrainAccess access =
                    (FurnaceMinecartTrainAccess) entity;
            boolean firstOwned = access.btb$isActiveTrainMember(first);
            boolean secondOwned = access.btb$isActiveTrainMember(second);
            if (firstOwned && secondOwned) return true;
            if (firstOwned && second instanceof EntityMinecartFurnace
                    && areInSameLocomotiveComponent(
                    locomotive, (EntityMinecartFurnace) second)) {
                return true;
            }
            if (secondOwned && first instanceof EntityMinecartFurnace
                    && areInSameLocomotiveComponent(
                    locomotive, (EntityMinecartFurnace) first)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The two carts must be connected through stored couplings, and first must be connected to at
     * least one fueled locomotive in the snapshot, which may be first itself. The same cart passed
     * twice returns true once it is on rail, without the fuel test.
     */
    private static boolean areInSameLocomotiveComponent(
            EntityMinecartFurnace first, EntityMinecartFurnace second) {
        if (first == null || second == null || first.field_70170_p != second.field_70170_p
                || first.field_70128_L || second.field_70128_L
                || !isOnRail(first) || !isOnRail(second)) {
            return false;
        }
        if (first == second) return true;
        Map<Long, Coupling> couplings = COUPLINGS_BY_WORLD.get(first.field_70170_p);
        if (couplings == null || couplings.isEmpty()
                || !areConnected(first.func_145782_y(), second.func_145782_y(),
                couplings)) {
            return false;
        }
        for (int id : knownLocomotiveIds(first.field_70170_p)) {
            Entity entity = first.field_70170_p.func_73045_a(id);
            if (!(entity instanceof EntityMinecartFurnace)) continue;
            EntityMinecartFurnace locomotive = (EntityMinecartFurnace) entity;
            if (!isFueled(locomotive)) continue;
            if (areConnected(first.func_145782_y(), locomotive.func_145782_y(), couplings)) {
                return true;
            }
        }
        return false;
    }

    private static int[] knownLocomotiveIds(World world) {
        int[] ids = LOCOMOTIVE_IDS_BY_WORLD.get(world);
        return ids == null ? NO_LOCOMOTIVES : ids;
    }

    /**
     * Runs in three passes. It prunes stale couplings, records degrees and fueled front/rear
     * roles, then lets each cart with a free slot take its nearest eligible partner. The returned
     * map is the same instance stored in COUPLINGS_BY_WORLD.
     */
    private static Map<Long, Coupling> refreshCouplings(World world,
            List<EntityMinecartFurnace> locomotives,
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, double[]> directionById) {
        Map<Long, Coupling> couplings = COUPLINGS_BY_WORLD.get(world);
        if (couplings == null) {
            couplings = new HashMap<>();
            COUPLINGS_BY_WORLD.put(world, couplings);
        }

        Iterator<Map.Entry<Long, Coupling>> couplingIterator =
                couplings.entrySet().iterator();
        while (couplingIterator.hasNext()) {
            Coupling coupling = couplingIterator.next().getValue();
            EntityMinecartFurnace first = cartById.get(coupling.firstId);
            EntityMinecartFurnace second = cartById.get(coupling.secondId);
            // A coupling whose end is gone from this tick's carts or is off rail is removed
            // immediately.
            if (first == null || second == null || !isOnRail(first) || !isOnRail(second)) {
                couplingIterator.remove();
                continue;
            }

            double distanceSq = first.func_70068_e(second);
            boolean firstFueled = isFueled(first);
            boolean secondFueled = isFueled(second);
            boolean anyFueled = firstFueled || secondFueled;
            // A missing direction makes alignmentDot return -1, whose absolute value of 1 counts
            // as aligned.
            double alignment = Math.abs(alignmentDot(
                    directionById.get(first.func_145782_y()),
                    directionById.get(second.func_145782_y())));
            boolean stretchedDivergence = distanceSq > COUPLING_DIVERGENCE_DISTANCE_SQ
                    && alignment < COUPLING_DIVERGENCE_MAX_ABS_DOT;
            // Beyond the retain distance a coupling drops at once. Otherwise the divergence
            // counter is updated on every surviving coupling, which is why it is evaluated even
            // when the distance check already passes.
            if (distanceSq > COUPLING_RETAIN_DISTANCE_SQ
                    || coupling.shouldReleaseForDivergence(
                    distanceSq, stretchedDivergence)) {
                couplingIterator.remove();
                continue;
            }

            // Couplings between two unfueled carts keep their last front.
            if (anyFueled) coupling.refreshOrientation(first, second, directionById);
        }

        // These maps cover couplings with both ends fueled only. They stop a fueled cart from
        // becoming the rear of a second fueled front or the front of a second fueled rear.
        Map<Integer, Integer> frontByRear = new HashMap<>();
        Map<Integer, Integer> rearByFront = new HashMap<>();
        Map<Integer, Integer> couplingDegree = new HashMap<>();
        // Every cart starts at degree 0, so degreeOf never falls back on a missing entry for a
        // current cart.
        for (EntityMinecartFurnace locomotive : locomotives) {
            couplingDegree.put(locomotive.func_145782_y(), 0);
        }
        for (Coupling coupling : couplings.values()) {
            incrementDegree(couplingDegree, coupling.firstId);
            incrementDegree(couplingDegree, coupling.secondId);

            EntityMinecartFurnace first = cartById.get(coupling.firstId);
            EntityMinecartFurnace second = cartById.get(coupling.secondId);
            if (first == null || second == null
                    || !isFueled(first) || !isFueled(second)) {
                continue;
            }
            int rearId = coupling.rearId();
            frontByRear.put(rearId, coupling.frontId);
            rearByFront.put(coupling.frontId, rearId);
        }

        for (EntityMinecartFurnace rear : locomotives) {
            int rearId = rear.func_145782_y();
            // Carts off rail or already holding two couplings cannot gain another, which keeps
            // components as simple chains.
            if (!isOnRail(rear) || degreeOf(couplingDegree, rearId) >= 2) continue;

            EntityMinecartFurnace bestFront = null;
            int bestFrontId = -1;
            double bestDistanceSq = Double.MAX_VALUE;
            for (EntityMinecartFurnace candidate : locomotives) {
                int candidateId = candidate.func_145782_y();
                long key = pairKey(rearId, candidateId);
                // Full partners, the cart itself and existing pairs are skipped before any
                // distance work.
                if (candidate == rear || degreeOf(couplingDegree, candidateId) >= 2
                        || couplings.containsKey(key)) {
                    continue;
                }

                double distanceSq = rear.func_70068_e(candidate);
                // The areConnected test forbids closing a loop. Together with the degree cap, it
                // keeps each component a path that orientLocomotiveChainFromTail can walk from an
                // end.
                if (distanceSq > COUPLING_ACQUIRE_DISTANCE_SQ
                        || distanceSq >= bestDistanceSq
                        || Math.abs(rear.field_70163_u - candidate.field_70163_u)
                        > COUPLING_ACQUIRE_MAX_VERTICAL
                        || !isOnRail(candidate)
                        || areConnected(rearId, candidateId, couplings)) {
                    continue;
                }

                boolean bothFueled = isFueled(rear) && isFueled(candidate);
                int frontId;
                // Two fueled carts must not strongly oppose each other, and determineFrontId must
                // find a clear front within the corridor. The cart that would become rear must not
                // already have a fueled front, and the front must not already have a fueled rear.
                if (bothFueled) {
                    if (stronglyOpposes(directionById.get(rearId),
                            directionById.get(candidateId))) {
                        continue;
                    }
                    frontId = determineFrontId(
                            rear, candidate, directionById, true);
                    int damagedRearId = frontId == rearId ? candidateId : rearId;
                    if (frontId < 0 || frontByRear.containsKey(damagedRearId)
                            || rearByFront.containsKey(frontId)) {
                        continue;
                    }
                } else if (!areAssemblyNeighbors(
                        rear, candidate, directionById)) {
                    continue;
                } else {
                    frontId = candidateId;
                }
                // Another on-rail minecart lying between the pair blocks the coupling. This is
                // checked last because it scans the world's entity list.
                if (hasIntermediateMinecart(world, rear, candidate)) continue;
                bestDistanceSq = distanceSq;
                bestFront = candidate;
                bestFrontId = frontId;
            }
            if (bestFront == null) continue;

            int bestId = bestFront.func_145782_y();
            // firstId is always the rear being processed and secondId its partner. Degrees and the
            // map are updated at once, so later rears in this same pass see the new link.
            Coupling coupling = new Coupling(rearId, bestId, bestFrontId);
            boolean bestFueled = isFueled(bestFront);
            if (isFueled(rear) || bestFueled) {
                coupling.refreshOrientation(rear, bestFront, directionById);
            }
            couplings.put(pairKey(rearId, bestId), coupling);
            incrementDegree(couplingDegree, rearId);
            incrementDegree(couplingDegree, bestId);
            // Only a new link between two fueled carts reserves front/rear roles, mirroring the
            // second pass.
            if (isFueled(rear) && bestFueled) {
                int damagedRearId = coupling.rearId();
                frontByRear.put(damagedRearId, coupling.frontId);
                rearByFront.put(coupling.frontId, damagedRearId);
            }
        }
        return couplings;
    }

    /**
     * Counts each fueled cart's allies as the other members reachable through fueled neighbours
     * only. An unfueled cart between two fueled ones splits them. For example, a chain of fueled,
     * unfueled, fueled gives 0 allies to each end.
     */
    private static Map<Integer, Integer> buildAllyCounts(
            List<EntityMinecartFurnace> locomotives,
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, List<Integer>> adjacency) {
        Map<Integer, Integer> counts = new HashMap<>();
        Set<Integer> visited = new HashSet<>();
        for (EntityMinecartFurnace start : locomotives) {
            int startId = start.func_145782_y();
            if (visited.contains(startId)) continue;

            List<Integer> component = new ArrayList<>();
            List<Integer> pending = new ArrayList<>();
            pending.add(Integer.valueOf(startId));
            visited.add(Integer.valueOf(startId));
            for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
                int currentId = pending.get(pendingIndex).intValue();
                component.add(Integer.valueOf(currentId));
                List<Integer> neighbors = adjacency.get(Integer.valueOf(currentId));
                if (neighbors == null) continue;

                for (Integer neighborId : neighbors) {
                    EntityMinecartFurnace neighbor = cartById.get(neighborId);
                    if (neighbor == null || !isFueled(neighbor)) continue;
                    if (visited.add(neighborId)) pending.add(neighborId);
                }
            }

            // A lone fueled cart gets 0 and three or more fueled carts get 2. Every member of a
            // component shares the same count.
            int allies = Math.min(component.size() - 1, MAX_COUNTED_ALLIES);
            for (Integer id : component) counts.put(id, Integer.valueOf(allies));
        }
        return counts;
    }

    /**
     * Per-coupling forces are summed into deltas first and then added to velocities, so the order
     * in which couplings are visited does not change the result.
     */
    private static void applyCouplingForces(
            List<EntityMinecartFurnace> locomotives, Map<Long, Coupling> couplings,
            Set<Integer> startupHeldIds,
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, double[]> directionById,
            Map<Integer, List<Integer>> adjacency) {
        Map<Integer, double[]> deltas = new HashMap<>();
        // Components with no fueled member get no coupling force.
        Set<Integer> mechanicallyActiveIds = buildMechanicallyActiveIds(
                cartById, adjacency);

        for (Coupling coupling : couplings.values()) {
            EntityMinecartFurnace front = cartById.get(coupling.frontId);
            EntityMinecartFurnace rear = cartById.get(coupling.rearId());
            // A coupling is skipped if either end is missing, held, or outside every component
            // that has a fuelled member.
            if (front == null || rear == null
                    || startupHeldIds.contains(front.func_145782_y())
                    || startupHeldIds.contains(rear.func_145782_y())
                    || !mechanicallyActiveIds.contains(front.func_145782_y())
                    || !mechanicallyActiveIds.contains(rear.func_145782_y())) {
                continue;
            }

            double dx = front.field_70165_t - rear.field_70165_t;
            double dy = front.field_70163_u - rear.field_70163_u;
            double dz = front.field_70161_v - rear.field_70161_v;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < DIRECTION_EPSILON) continue;

            // Relative horizontal velocity projected on the horizontal part of the 3D unit offset
            // from rear to front; a positive value means the front is pulling away.
            double separatingSpeed =
                    (front.field_70159_w - rear.field_70159_w) * dx / distance
                            + (front.field_70179_y - rear.field_70179_y) * dz / distance;
            boolean mixedFueling = !isFueled(front) || !isFueled(rear);
            if (mixedFueling && distance <= COLD_COUPLING_SLACK_GAP) {
                // Mixed-fuel links only pull once stretched beyond the slack gap.
                continue;
            }
            double targetGap = mixedFueling
                    ? COLD_COUPLING_SLACK_GAP : COUPLING_TARGET_GAP;
            // For two fueled carts 2.0 apart and separating at 0.05: 0.6 × 0.08 + 0.05 × 0.20 =
            // 0.058, under the 0.08 limit. At 1.0 apart and at rest the result is -0.032, so the
            // carts are pushed apart.
            double impulse = (distance - targetGap) * COUPLING_SPRING
                    + separatingSpeed * COUPLING_DAMPING;
            double normalLimit = distance > COUPLING_CATCHUP_GAP
                    ? COUPLING_CATCHUP_LIMIT : COUPLING_NORMAL_LIMIT;
            // Mixed links only pull, clamped to [0, limit]. Fueled pairs may push or pull up to
            // the limit. For a mixed link 3.0 apart at rest: 1.0 × 0.08 = 0.08, inside the 0.10
            // catch-up limit.
            impulse = mixedFueling
                    ? clamp(impulse, 0.0, normalLimit)
                    : clamp(impulse, -normalLimit, normalLimit);
            if (impulse == 0.0) continue;

            // Each cart's rail direction is flipped to point from rear toward front, so a positive
            // impulse moves the rear forward and the front back along their own rails.
            double[] rearDirection = orientAlong(
                    directionById.get(rear.func_145782_y()), dx, dz);
            double[] frontDirection = orientAlong(
                    directionById.get(front.func_145782_y()), dx, dz);
            addDelta(deltas, rear.func_145782_y(),
                    rearDirection[0] * impulse, rearDirection[1] * impulse);
            addDelta(deltas, front.func_145782_y(),
                    -frontDirection[0] * impulse, -frontDirection[1] * impulse);
        }

        for (EntityMinecartFurnace locomotive : locomotives) {
            double[] delta = deltas.get(locomotive.func_145782_y());
            if (delta == null) continue;

            locomotive.field_70159_w += delta[0];
            locomotive.field_70179_y += delta[1];
        }
    }

    /**
     * Seeds the set with every fueled cart, then floods through adjacency including unfueled
     * neighbours. Unfueled carts become active only when coupled, directly or through others, to a
     * fueled one.
     */
    private static Set<Integer> buildMechanicallyActiveIds(
            Map<Integer, EntityMinecartFurnace> cartById,
            Map<Integer, List<Integer>> adjacency) {
        Set<Integer> active = new HashSet<>();
        List<Integer> pending = new ArrayList<>();
        for (Map.Entry<Integer, EntityMinecartFurnace> entry : cartById.entrySet()) {
            if (isFueled(entry.getValue()) && active.add(entry.getKey())) {
                pending.add(entry.getKey());
            }
        }

        for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
            List<Integer> neighbors = adjacency.get(pending.get(pendingIndex));
            if (neighbors == null) continue;
            for (Integer neighborId : neighbors) {
                if (active.add(neighborId)) pending.add(neighborId);
            }
        }
        return active;
    }

    /**
     * Each current cart gets a list, even when it has no couplings. Couplings naming an id that is
     * not current are ignored.
     */
    private static Map<Integer, List<Integer>> buildAdjacency(
            Set<Integer> locomotiveIds, Map<Long, Coupling> couplings) {
        Map<Integer, List<Integer>> adjacency = new HashMap<>();
        for (Integer id : locomotiveIds) adjacency.put(id, new ArrayList<Integer>(2));
        for (Coupling coupling : couplings.values()) {
            List<Integer> first = adjacency.get(coupling.firstId);
            List<Integer> second = adjacency.get(coupling.secondId);
            if (first != null && second != null) {
                first.add(Integer.valueOf(coupling.secondId));
                second.add(Integer.valueOf(coupling.firstId));
            }
        }
        return adjacency;
    }

    private static Map<Integer, EntityMinecartFurnace> indexLocomotives(
            List<EntityMinecartFurnace> locomotives) {
        Map<Integer, EntityMinecartFurnace> result = new HashMap<>();
        for (EntityMinecartFurnace locomotive : locomotives) {
            result.put(Integer.valueOf(locomotive.func_145782_y()), locomotive);
        }
        return result;
    }

    private static Map<Integer, double[]> buildDirections(
            List<EntityMinecartFurnace> locomotives) {
        Map<Integer, double[]> result = new HashMap<>();
        refreshDirections(locomotives, result);
        return result;
    }

    /**
     * Clears and refills the map in place, so the directionById instance shared with
     * refreshCouplings's output sees the new values.
     */
    private static void refreshDirections(
            List<EntityMinecartFurnace> locomotives,
            Map<Integer, double[]> result) {
        result.clear();
        for (EntityMinecartFurnace locomotive : locomotives) {
            result.put(Integer.valueOf(locomotive.func_145782_y()),
                    forwardRailTangent(locomotive));
        }
    }

    /**
     * Builds the driving heading from field_94111_a/field_94109_b, then the change from
     * field_70169_q/field_70166_s to the current position, then field_70159_w/field_70179_y,
     * taking the first that is at least 0.01 long. It then returns the local rail axis flipped to
     * agree with that heading. For example, axis (1, 0) and heading (-0.3, 0.1) give (-1, 0).
     */
    private static double[] forwardRailTangent(EntityMinecartFurnace locomotive) {
        double drivingX = locomotive.field_94111_a;
        double drivingZ = locomotive.field_94109_b;
        double drivingLength = horizontalLength(drivingX, drivingZ);
        if (drivingLength < DIRECTION_EPSILON) {
            drivingX = locomotive.field_70165_t - locomotive.field_70169_q;
            drivingZ = locomotive.field_70161_v - locomotive.field_70166_s;
            drivingLength = horizontalLength(drivingX, drivingZ);
        }
        if (drivingLength < DIRECTION_EPSILON) {
            drivingX = locomotive.field_70159_w;
            drivingZ = locomotive.field_70179_y;
            drivingLength = horizontalLength(drivingX, drivingZ);
        }
        if (drivingLength >= DIRECTION_EPSILON) {
            drivingX /= drivingLength;
            drivingZ /= drivingLength;
        }

        double[] tangent = localRailAxis(locomotive);
        double tangentX = tangent[0];
        double tangentZ = tangent[1];
        // Off rail, the heading itself is returned. It may be a near-zero vector, which callers
        // treat as no direction.
        if (horizontalLength(tangentX, tangentZ) < DIRECTION_EPSILON) {
            return new double[] {drivingX, drivingZ};
        }
        // With no usable heading, the rail axis is returned unflipped.
        if (drivingLength >= DIRECTION_EPSILON
                && tangentX * drivingX + tangentZ * drivingZ < 0.0) {
            tangentX = -tangentX;
            tangentZ = -tangentZ;
        }
        return new double[] {tangentX, tangentZ};
    }

    /**
     * Takes the floored block position, or the block below when only that one passes
     * func_150049_b_. It maps the rail metadata to a horizontal unit axis; the diagonal cases
     * become about (±0.7071, ±0.7071). If func_72899_e fails, no rail is found, or the metadata is
     * unlisted, (0, 0) is returned.
     */
    private static double[] localRailAxis(EntityMinecart cart) {
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        if (!cart.field_70170_p.func_72899_e(x, y, z)) return new double[] {0.0, 0.0};

        if (!BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)
                && BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z)) {
            y--;
        }
        Block block = cart.field_70170_p.func_147439_a(x, y, z);
        if (!(block instanceof BlockRailBase)) return new double[] {0.0, 0.0};

        BlockRailBase rail = (BlockRailBase) block;
        int metadata = rail.getBasicRailMetadata(cart.field_70170_p, cart, x, y, z);
        // Metadata is masked to its low three bits when func_150050_e returns true.
        if (rail.func_150050_e()) metadata &= 7;
        double tangentX;
        double tangentZ;
        switch (metadata) {
            case 6: tangentX = 1.0; tangentZ = -1.0; break;
            case 7: tangentX = -1.0; tangentZ = -1.0; break;
            case 8: tangentX = -1.0; tangentZ = 1.0; break;
            case 9: tangentX = 1.0; tangentZ = 1.0; break;
            case 0: case 4: case 5: tangentX = 0.0; tangentZ = 1.0; break;
            case 1: case 2: case 3: tangentX = 1.0; tangentZ = 0.0; break;
            default: return new double[] {0.0, 0.0};
        }
        double length = horizontalLength(tangentX, tangentZ);
        if (length < DIRECTION_EPSILON) return new double[] {0.0, 0.0};
        return new double[] {tangentX / length, tangentZ / length};
    }

    /**
     * Public access to the same rail axis, with the same (0, 0) result off rail.
     */
    public static double[] getLocalRailAxis(EntityMinecart cart) {
        return localRailAxis(cart);
    }

    /**
     * Returns the input array itself, not a copy, unless it points against the delta by more than
     * 0.01. Perpendicular directions are kept as they are, and a null direction becomes (0, 0).
     */
    private static double[] orientAlong(double[] direction, double deltaX, double deltaZ) {
        if (direction == null) return new double[] {0.0, 0.0};
        if (direction[0] * deltaX + direction[1] * deltaZ < -DIRECTION_EPSILON) {
            return new double[] {-direction[0], -direction[1]};
        }
        return direction;
    }

    /**
     * Uses the normalised sum of both directions as a shared forward and returns the id of
     * whichever cart lies ahead along it. For example, both facing (1, 0) with second 1.2 ahead
     * gives projection 1.2, so second is front. Directions that cancel, or carts that sit nearly
     * side by side, give -1. Both ids are expected to be in directionById.
     */
    private static int determineFrontId(EntityMinecartFurnace first,
            EntityMinecartFurnace second, Map<Integer, double[]> directionById,
            boolean enforceRailCorridor) {
        double[] firstDirection = directionById.get(Integer.valueOf(first.func_145782_y()));
        double[] secondDirection = directionById.get(Integer.valueOf(second.func_145782_y()));
        double forwardX = firstDirection[0] + secondDirection[0];
        double forwardZ = firstDirection[1] + secondDirection[1];
        double length = horizontalLength(forwardX, forwardZ);
        if (length < DIRECTION_EPSILON) return -1;
        forwardX /= length;
        forwardZ /= length;

        double dx = second.field_70165_t - first.field_70165_t;
        double dz = second.field_70161_v - first.field_70161_v;
        double projection = dx * forwardX + dz * forwardZ;
        if (Math.abs(projection) < MIN_FORWARD_PROJECTION) return -1;
        if (enforceRailCorridor) {
            double lateral = Math.abs(dx * forwardZ - dz * forwardX);
            // Only new fueled couplings use the corridor check; refreshOrientation passes false.
            if (lateral > COUPLING_ACQUIRE_CORRIDOR) return -1;
        }
        return projection > 0.0 ? second.func_145782_y() : first.func_145782_y();
    }

    /**
     * Assembly links extend along at least one cart's rail tangent. The
     * lateral check rejects carts standing on adjacent parallel tracks.
     */
    private static boolean areAssemblyNeighbors(EntityMinecartFurnace first,
            EntityMinecartFurnace second, Map<Integer, double[]> directionById) {
        double dx = second.field_70165_t - first.field_70165_t;
        double dy = second.field_70163_u - first.field_70163_u;
        double dz = second.field_70161_v - first.field_70161_v;
        // The height check comes first; after that, either cart's rail line may carry the link.
        if (Math.abs(dy) > COUPLING_ACQUIRE_MAX_VERTICAL) return false;
        return liesAlongRailTangent(dx, dz, directionById.get(first.func_145782_y()))
                || liesAlongRailTangent(dx, dz, directionById.get(second.func_145782_y()));
    }

    /**
     * The delta must reach at least 0.25 along the tangent in either direction and lie within 0.95
     * sideways. For example, with tangent (1, 0), delta (1.5, 0.5) passes and (0.1, 0.9) fails on
     * projection.
     */
    private static boolean liesAlongRailTangent(double deltaX, double deltaZ, double[] tangent) {
        if (tangent == null || horizontalLength(tangent[0], tangent[1]) < DIRECTION_EPSILON) {
            return false;
        }
        double projection = Math.abs(deltaX * tangent[0] + deltaZ * tangent[1]);
        double lateral = Math.abs(deltaX * tangent[1] - deltaZ * tangent[0]);
        return projection >= MIN_FORWARD_PROJECTION
                && lateral <= COUPLING_ACQUIRE_CORRIDOR;
    }

    private static boolean stronglyOpposes(double[] first, double[] second) {
        // A missing direction counts as opposed, so callers reject the pairing.
        if (first == null || second == null) return true;
        return alignmentDot(first, second) <= -ALIGNMENT_MIN_DOT;
    }

    private static double alignmentDot(double[] first, double[] second) {
        // A missing direction reports -1, the fully opposed value.
        if (first == null || second == null) return -1.0;
        return first[0] * second[0] + first[1] * second[1];
    }

    /**
     * The wagon passes when it lies at most 0.25 ahead along forward and within corridor sideways.
     * For example, with forward (1, 0), a wagon at offset (-1.8, 0.4) trails inside the 0.95
     * corridor.
     */
    private static boolean isTrailingInCorridor(EntityMinecartFurnace locomotive,
            EntityMinecart wagon, double[] forward, double corridor) {
        if (forward == null) return false;
        if (horizontalLength(forward[0], forward[1]) < DIRECTION_EPSILON) {
            return false;
        }
        double dx = wagon.field_70165_t - locomotive.field_70165_t;
        double dz = wagon.field_70161_v - locomotive.field_70161_v;
        double projection = dx * forward[0] + dz * forward[1];
        double lateral = Math.abs(dx * forward[1] - dz * forward[0]);
        return projection <= MIN_FORWARD_PROJECTION && lateral <= corridor;
    }

    /**
     * Projects each on-rail minecart onto the 3D segment between the two carts. A minecart whose
     * projection lies strictly between 5% and 95% of the way along, and within 0.6 of the segment,
     * blocks the link. For example, on a 2-block segment along x, a cart at x + 1, z + 0.5 has
     * along 0.5 and error 0.25, so it blocks.
     */
    private static boolean hasIntermediateMinecart(
            World world, EntityMinecart first, EntityMinecart second) {
        double segmentX = second.field_70165_t - first.field_70165_t;
        double segmentY = second.field_70163_u - first.field_70163_u;
        double segmentZ = second.field_70161_v - first.field_70161_v;
        double lengthSq = segmentX * segmentX + segmentY * segmentY + segmentZ * segmentZ;
        // Carts at nearly the same position have no segment to block.
        if (lengthSq < 1.0e-4) return false;

        for (Object obj : world.field_72996_f) {
            if (!(obj instanceof EntityMinecart)) continue;
            EntityMinecart possibleBlocker = (EntityMinecart) obj;
            if (possibleBlocker == first || possibleBlocker == second
                    || possibleBlocker.field_70128_L || !isOnRail(possibleBlocker)) {
                continue;
            }

            double relativeX = possibleBlocker.field_70165_t - first.field_70165_t;
            double relativeY = possibleBlocker.field_70163_u - first.field_70163_u;
            double relativeZ = possibleBlocker.field_70161_v - first.field_70161_v;
            double along = (relativeX * segmentX + relativeY * segmentY + relativeZ * segmentZ)
                    / lengthSq;
            if (along <= 0.05 || along >= 0.95) continue;

            double closestX = first.field_70165_t + segmentX * along;
            double closestY = first.field_70163_u + segmentY * along;
            double closestZ = first.field_70161_v + segmentZ * along;
            double errorX = possibleBlocker.field_70165_t - closestX;
            double errorY = possibleBlocker.field_70163_u - closestY;
            double errorZ = possibleBlocker.field_70161_v - closestZ;
            double corridorDistanceSq =
                    errorX * errorX + errorY * errorY + errorZ * errorZ;
            if (corridorDistanceSq <= COUPLING_INTERMEDIATE_CORRIDOR_SQ) return true;
        }
        return false;
    }

    /**
     * Finds the locomotive's coupled component from the stored couplings, whether its members are
     * fueled or not. A lone cart never defers and a chain middle always does. An end defers when
     * another end of the same chain is closer to the wagon by more than 1e-6 and has the wagon
     * trailing inside the acquire corridor.
     */
    private static boolean hasCloserComponentLocomotive(
            EntityMinecartFurnace locomotive, EntityMinecart wagon) {
        Map<Long, Coupling> couplings = COUPLINGS_BY_WORLD.get(locomotive.field_70170_p);
        if (couplings == null || couplings.isEmpty()) return false;

        Set<Integer> component = new HashSet<>();
        List<Integer> pending = new ArrayList<>();
        component.add(Integer.valueOf(locomotive.func_145782_y()));
        pending.add(Integer.valueOf(locomotive.func_145782_y()));
        for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
            int currentId = pending.get(pendingIndex).intValue();
            for (Coupling coupling : couplings.values()) {
                int neighborId = -1;
                if (coupling.firstId == currentId) {
                    neighborId = coupling.secondId;
                } else if (coupling.secondId == currentId) {
                    neighborId = coupling.firstId;
                }
                if (neighborId >= 0 && component.add(Integer.valueOf(neighborId))) {
                    pending.add(Integer.valueOf(neighborId));
                }
            }
        }
        if (component.size() <= 1) return false;

        Map<Integer, Integer> degreeById = new HashMap<>();
        for (Integer id : component) degreeById.put(id, Integer.valueOf(0));
        for (Coupling coupling : couplings.values()) {
            if (component.contains(Integer.valueOf(coupling.firstId))
                    && component.contains(Integer.valueOf(coupling.secondId))) {
                incrementDegree(degreeById, coupling.firstId);
                incrementDegree(degreeById, coupling.secondId);
            }
        }
        // A middle locomotive of a coupled chain never claims wagons directly.
        if (degreeOf(degreeById, locomotive.func_145782_y()) > 1) return true;

        double locomotiveDistanceSq = locomotive.func_70068_e(wagon);
        for (int id : knownLocomotiveIds(locomotive.field_70170_p)) {
            Entity entity = locomotive.field_70170_p.func_73045_a(id);
            if (!(entity instanceof EntityMinecartFurnace)) continue;

            EntityMinecartFurnace candidate = (EntityMinecartFurnace) entity;
            if (candidate == locomotive || candidate.field_70128_L || !isOnRail(candidate)
                    || !component.contains(Integer.valueOf(candidate.func_145782_y()))) {
                continue;
            }
            // Middle members of the chain are not counted as closer rivals, because they cannot
            // claim wagons themselves.
            if (degreeOf(degreeById, candidate.func_145782_y()) > 1) continue;
            double[] forward = forwardRailTangent(candidate);
            if (candidate.func_70068_e(wagon)
                    + OWNER_DISTANCE_EPSILON < locomotiveDistanceSq
                    && isTrailingInCorridor(
                    candidate, wagon, forward, COUPLING_ACQUIRE_CORRIDOR)) {
                return true;
            }
        }
        return false;
    }

    private static int degreeOf(Map<Integer, Integer> degreeById, int id) {
        Integer value = degreeById.get(Integer.valueOf(id));
        return value == null ? 0 : value.intValue();
    }

    private static void incrementDegree(Map<Integer, Integer> degreeById, int id) {
        degreeById.put(Integer.valueOf(id), Integer.valueOf(degreeOf(degreeById, id) + 1));
    }

    /**
     * Breadth-first search that scans every coupling for each visited id and returns as soon as
     * the target appears as a neighbour.
     */
    private static boolean areConnected(int startId, int targetId,
            Map<Long, Coupling> couplings) {
        if (startId == targetId) return true;

        Set<Integer> visited = new HashSet<>();
        List<Integer> pending = new ArrayList<>();
        visited.add(Integer.valueOf(startId));
        pending.add(Integer.valueOf(startId));
        for (int pendingIndex = 0; pendingIndex < pending.size(); pendingIndex++) {
            int currentId = pending.get(pendingIndex).intValue();
            for (Coupling coupling : couplings.values()) {
                int neighborId = -1;
                if (coupling.firstId == currentId) {
                    neighborId = coupling.secondId;
                } else if (coupling.secondId == currentId) {
                    neighborId = coupling.firstId;
                }
                if (neighborId < 0) continue;
                if (neighborId == targetId) return true;
                if (visited.add(Integer.valueOf(neighborId))) {
                    pending.add(Integer.valueOf(neighborId));
                }
            }
        }
        return false;
    }

    /**
     * True when func_150049_b_ accepts the floored block position or the one below, and
     * func_72899_e passes for the floored position.
     */
    private static boolean isOnRail(EntityMinecart cart) {
        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);
        if (!cart.field_70170_p.func_72899_e(x, y, z)) return false;
        return BlockRailBase.func_150049_b_(cart.field_70170_p, x, y, z)
                || BlockRailBase.func_150049_b_(cart.field_70170_p, x, y - 1, z);
    }

    /**
     * Sums contributions per id, so a cart in two couplings gets both pushes.
     */
    private static void addDelta(Map<Integer, double[]> deltas, int id,
            double deltaX, double deltaZ) {
        double[] delta = deltas.get(Integer.valueOf(id));
        if (delta == null) {
            delta = new double[2];
            deltas.put(Integer.valueOf(id), delta);
        }
        delta[0] += deltaX;
        delta[1] += deltaZ;
    }

    /**
     * Order-independent key: the smaller id fills the upper 32 bits and the larger id, masked to
     * 32 bits, the lower ones. pairKey(7, 3) and pairKey(3, 7) both give (3 << 32) ^ 7, and the
     * two halves cannot overlap.
     */
    private static long pairKey(int firstId, int secondId) {
        int low = Math.min(firstId, secondId);
        int high = Math.max(firstId, secondId);
        return (((long) low) << 32) ^ (high & 0xFFFFFFFFL);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double horizontalLength(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }

    /**
     * One link between two furnace carts. The ids are fixed at creation, while the front and the
     * divergence tracking change from tick to tick.
     */
    private static final class Coupling {
        private final int firstId;
        private final int secondId;
        private int frontId;
        /**
         * -1 means no previous sample yet, so the first check can never count as separating.
         */
        private double previousDistanceSq = -1.0;
        private int divergenceTicks;

        private Coupling(int firstId, int secondId, int frontId) {
            this.firstId = firstId;
            this.secondId = secondId;
            this.frontId = frontId;
        }

        /**
         * The rear is whichever end is not the front.
         */
        private int rearId() {
            return frontId == firstId ? secondId : firstId;
        }

        /**
         * The counter rises only on ticks that are both stretched-divergent and separating; any
         * other tick resets it to 0. Eight such ticks in a row release the coupling.
         * previousDistanceSq is updated before the test, so it always holds the last sample.
         */
        private boolean shouldReleaseForDivergence(
                double distanceSq, boolean stretchedDivergence) {
            boolean separating = previousDistanceSq >= 0.0
                    && distanceSq
                    > previousDistanceSq + COUPLING_SEPARATING_EPSILON_SQ;
            previousDistanceSq = distanceSq;
            if (stretchedDivergence && separating) {
                divergenceTicks++;
            } else {
                divergenceTicks = 0;
            }
            return divergenceTicks >= COUPLING_DIVERGENCE_RELEASE_TICKS;
        }

        private void refreshOrientation(EntityMinecartFurnace first,
                EntityMinecartFurnace second, Map<Integer, double[]> directionById) {
            int nextFrontId;
            // Two fueled carts use the shared-forward rule without the corridor check.
            if (isFueled(first) && isFueled(second)) {
                nextFrontId = determineFrontId(
                        first, second, directionById, false);
            } else {
                // Otherwise the fueled end's direction decides, and the cart lying ahead along it
                // becomes front. Because refreshCouplings only calls this when an end is fueled,
                // the unfueled-first branch always reads the fueled second cart's direction.
                double[] refreshed = isFueled(first)
                        ? directionById.get(Integer.valueOf(first.func_145782_y()))
                        : directionById.get(Integer.valueOf(second.func_145782_y()));
                double dx = second.field_70165_t - first.field_70165_t;
                double dz = second.field_70161_v - first.field_70161_v;
                double projection = refreshed == null ? 0.0
                        : dx * refreshed[0] + dz * refreshed[1];
                if (Math.abs(projection) < MIN_FORWARD_PROJECTION) {
                    nextFrontId = -1;
                } else {
                    nextFrontId = projection > 0.0
                            ? second.func_145782_y() : first.func_145782_y();
                }
            }
            // An ambiguous result leaves the previous front in place rather than clearing it.
            if (nextFrontId >= 0) frontId = nextFrontId;
        }
    }
}
