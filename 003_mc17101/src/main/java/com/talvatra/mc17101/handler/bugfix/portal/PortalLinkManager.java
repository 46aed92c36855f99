/*
 * Remembers, per player, which Overworld/Nether portal leads to which, so a player who walks back
 * through a portal returns to the portal they came from. A transfer runs in three steps.
 * beginTransfer finds the departure portal, looks up a remembered destination and stores both in
 * PENDING. placeAtRememberedPortal or placeAtNearbyKnownPortal may then position the player in the
 * destination world. completeTransfer finds the arrival portal, stores the reverse link and
 * records both portals in each world's PortalRegistry. Every read of the link list goes through
 * getLinkList, which caps and prunes it, and seedRegistryFromHistory copies stored endpoints into
 * the registries.
 */
package com.talvatra.mc17101.handler.bugfix.portal;

import com.talvatra.mc17101.core.config.ModConfig;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;

/**
 * Remembers which portal a player arrived through in each dimension, using the
 * player's persistent NBT (survives death/respawn).
 *
 * Scope is deliberately narrowed to the Nether/Overworld pair only:
 * all other dimensions (The End, custom dims, any modded portal dim) are not
 * touched by this class.
 */
public final class PortalLinkManager {

    /**
     * The link list lives under this key inside the player's PlayerPersisted compound; each entry
     * is a compound holding the FROM_* and TO_* integer fields below.
     */
    private static final String LINKS_KEY = "BtbNetherPortalLinks";

    private static final String FROM_DIM = "FromDim";
    private static final String FROM_X = "FromX";
    private static final String FROM_Y = "FromY";
    private static final String FROM_Z = "FromZ";

    private static final String TO_DIM = "ToDim";
    private static final String TO_X = "ToX";
    private static final String TO_Y = "ToY";
    private static final String TO_Z = "ToZ";

    /**
     * Compared against the world provider's dimension id; only trips between these two ids are
     * handled anywhere in this class.
     */
    private static final int OVERWORLD = 0;
    private static final int NETHER = -1;

    // Cap on how many historical links a single player's NBT can accumulate.
    // Bounds both disk usage and the per-transfer scan cost.
    private static final int MAX_LINKS = 64;

    // Search box around the player for the nearest portal block, and the
    // furthest a portal frame is traced sideways from a block.
    private static final int PORTAL_SEARCH_HORIZONTAL = 4;
    private static final int PORTAL_SEARCH_VERTICAL = 5;
    /**
     * Caps each sideways trace in normalizePortal and placeSafely, so a long run of portal blocks
     * costs at most 32 block lookups per direction.
     */
    private static final int MAX_PORTAL_SCAN_RADIUS = 32;

    // findRememberedDestination requires an EXACT match on the recorded
    // departure portal's bottom block -- no proximity fallback.
    private static final long LINK_MATCH_DISTANCE_SQ = 0L;

    // Hard sanity bound for block coordinates.
    private static final int WORLD_LIMIT = 29_999_872;

    /**
     * Transfers started by beginTransfer and not yet finished by completeTransfer. Weak keys let
     * an entry vanish once its player object is no longer referenced, and each beginTransfer
     * replaces the player's previous entry, so there is at most one per player.
     */
    private static final Map<EntityPlayerMP, PendingTransfer> PENDING = new WeakHashMap<EntityPlayerMP, PendingTransfer>();

    private PortalLinkManager() {
    }

    /**
     * Starts a transfer, but only for Overworld/Nether trips from a server world with a portal
     * block near the player. It queues the departure portal and any remembered destination for the
     * placement and completion calls.
     */
    public static void beginTransfer(EntityPlayerMP player, int destinationDimension) {
        // Clearing first means a trip that bails out below leaves nothing queued, so the placement
        // methods then return false and completeTransfer does nothing.
        PENDING.remove(player);

        int sourceDimension = player.field_71093_bK;
        if (!isNetherPair(sourceDimension, destinationDimension) || !(player.field_70170_p instanceof WorldServer)) {
            return;
        }

        PortalLocation source = findPortalNear((WorldServer) player.field_70170_p, player.field_70165_t,
                player.field_70163_u, player.field_70161_v);
        if (source == null) {
            return;
        }

        // Null when no link from this exact portal exists; the transfer is still queued so that
        // completeTransfer can store the reverse link.
        PortalLocation remembered = findRememberedDestination(player, source, destinationDimension);
        PENDING.put(player, new PendingTransfer(source, destinationDimension, remembered));
    }

    /**
     * Places a queued player at the nearest registered Overworld portal within
     * the configured reuse radius. Stale registry entries are dropped on the way.
     */
    public static boolean placeAtNearbyKnownPortal(Entity entity, WorldServer destinationWorld) {
        // A radius of zero or less turns reuse off; only Overworld destinations are handled, and
        // only for players with a pending transfer to that dimension.
        int radius = ModConfig.portalReuseRadius;
        if (radius <= 0 || destinationWorld.field_73011_w.field_76574_g != OVERWORLD
                || !(entity instanceof EntityPlayerMP)) {
            return false;
        }

        EntityPlayerMP player = (EntityPlayerMP) entity;
        PendingTransfer pending = PENDING.get(player);
        if (pending == null || pending.destinationDimension != destinationWorld.field_73011_w.field_76574_g) {
            return false;
        }

        PortalRegistry registry = PortalRegistry.get(destinationWorld);
        // Candidates come back sorted by horizontal distance, nearest first, in a list separate
        // from the registry, so removing stale registry entries inside the loop doesn't disturb
        // the iteration.
        List<PortalLocation> candidates = registry.candidatesWithin(
                destinationWorld.field_73011_w.field_76574_g, player.field_70165_t, player.field_70161_v, radius);
        for (PortalLocation candidate : candidates) {
            // A registry entry whose portal block is gone normalizes to null and is dropped from
            // the registry.
            PortalLocation normalized = normalizePortal(destinationWorld, candidate);
            if (normalized == null) {
                registry.remove(candidate.x, candidate.y, candidate.z);
                continue;
            }
            if (placeSafely(destinationWorld, player, normalized)) {
                // The normalized bottom corner is recorded; if it differs from the stored
                // candidate, both stay, because record only skips exact duplicates.
                registry.record(normalized.x, normalized.y, normalized.z);
                return true;
            }
        }
        return false;
    }

    /**
     * Places a queued player at the portal remembered for this link. If that
     * portal is gone or blocked, the link and its registry entry are forgotten.
     */
    public static boolean placeAtRememberedPortal(Entity entity, WorldServer destinationWorld) {
        if (!(entity instanceof EntityPlayerMP)) {
            return false;
        }

        EntityPlayerMP player = (EntityPlayerMP) entity;
        PendingTransfer pending = PENDING.get(player);
        if (pending == null || pending.destinationDimension != destinationWorld.field_73011_w.field_76574_g ||
                pending.rememberedDestination == null) {
            return false;
        }

        PortalLocation remembered = normalizePortal(destinationWorld, pending.rememberedDestination);
        if (remembered != null && placeSafely(destinationWorld, player, remembered)) {
            pending.rememberedDestination = remembered;
            return true;
        }

        // On failure, forgets the link from this source to the remembered target and the target's
        // registry entry. Clearing the field then makes repeated calls for this transfer return
        // false without touching the NBT again.
        removeLink(player, pending.source, pending.destinationDimension, pending.rememberedDestination);
        PortalRegistry.get(destinationWorld).remove(
                pending.rememberedDestination.x,
                pending.rememberedDestination.y,
                pending.rememberedDestination.z);
        pending.rememberedDestination = null;
        return false;
    }

    /**
     * Finishes a queued Overworld/Nether transfer: stores the link back from the
     * arrival portal to the source portal and records both in the registries.
     */
    public static void completeTransfer(EntityPlayerMP player) {
        // Removing the entry up front makes completion one-shot: every early return below still
        // discards the pending transfer.
        PendingTransfer pending = PENDING.remove(player);
        if (pending == null || !(player.field_70170_p instanceof WorldServer)) {
            return;
        }

        WorldServer destinationWorld = (WorldServer) player.field_70170_p;
        // If the player ended up in a dimension other than the queued one, nothing is stored.
        if (destinationWorld.field_73011_w.field_76574_g != pending.destinationDimension) {
            return;
        }

        PortalLocation arrival = findPortalNear(destinationWorld, player.field_70165_t, player.field_70163_u,
                player.field_70161_v);
        if (arrival == null) {
            return;
        }
        // If the player's bounding box collides with blocks at the arrival point, they are first
        // moved onto the centre of the arrival portal. The portal is then looked up again from the
        // new position, and a failed move stores nothing.
        if (!destinationWorld.func_72945_a(player, player.field_70121_D).isEmpty()) {
            if (!placeSafely(destinationWorld, player, arrival)) {
                return;
            }
            arrival = findPortalNear(destinationWorld, player.field_70165_t, player.field_70163_u,
                    player.field_70161_v);
            if (arrival == null) {
                return;
            }
        }

        // The link is stored in reverse, arrival to source, so a later trip back through the
        // arrival portal finds the source portal in findRememberedDestination.
        storeLink(player, arrival, pending.source);
        PortalRegistry.get(destinationWorld).record(arrival.x, arrival.y, arrival.z);
        // A null source world skips only the source's registry update; the link and arrival record
        // are already written.
        WorldServer sourceWorld = player.field_71133_b.func_71218_a(pending.source.dimension);
        if (sourceWorld != null) {
            PortalRegistry.get(sourceWorld).record(pending.source.x, pending.source.y, pending.source.z);
        }
    }

    /**
     * Adds both endpoints of every stored link to the registry of that endpoint's own dimension.
     * getLinkList has already dropped entries that don't pair Overworld and Nether, and
     * seedEndpoint skips endpoints that readLocation rejects.
     */
    public static void seedRegistryFromHistory(EntityPlayerMP player) {
        if (!(player.field_70170_p instanceof WorldServer)) {
            return;
        }

        NBTTagList links = getLinkList(player);
        for (int index = 0; index < links.func_74745_c(); index++) {
            NBTTagCompound entry = links.func_150305_b(index);
            seedEndpoint(player, readLocation(entry, true));
            seedEndpoint(player, readLocation(entry, false));
        }
    }

    private static void seedEndpoint(EntityPlayerMP player, PortalLocation location) {
        if (location == null) {
            return;
        }
        WorldServer world = player.field_71133_b.func_71218_a(location.dimension);
        if (world != null) {
            PortalRegistry.get(world).record(location.x, location.y, location.z);
        }
    }

    /**
     * Scans a 9 by 9 column of blocks, 11 high, around the floored position for portal blocks and
     * keeps the closest by squared 3D distance. On ties the first found wins, which is the lowest
     * X, then Z, then Y. The hit is then normalized to its portal's bottom corner. Example: a
     * player at (100.7, 64.2, -3.4) centres on (100, 64, -4) and scans X 96..104, Z -8..0 and Y
     * 59..69.
     */
    static PortalLocation findPortalNear(WorldServer world, double x, double y, double z) {
        int centerX = MathHelper.func_76128_c(x);
        int centerY = MathHelper.func_76128_c(y);
        int centerZ = MathHelper.func_76128_c(z);

        PortalLocation nearest = null;
        long nearestDistance = Long.MAX_VALUE;

        // The vertical range is clamped to 0 and the world height minus one, so no lookup falls
        // outside the world.
        int minY = Math.max(0, centerY - PORTAL_SEARCH_VERTICAL);
        int maxY = Math.min(world.func_72940_L() - 1, centerY + PORTAL_SEARCH_VERTICAL);

        for (int blockX = centerX - PORTAL_SEARCH_HORIZONTAL;
             blockX <= centerX + PORTAL_SEARCH_HORIZONTAL; blockX++) {
            for (int blockZ = centerZ - PORTAL_SEARCH_HORIZONTAL;
                 blockZ <= centerZ + PORTAL_SEARCH_HORIZONTAL; blockZ++) {
                for (int blockY = minY; blockY <= maxY; blockY++) {
                    if (world.func_147439_a(blockX, blockY, blockZ) != Blocks.field_150427_aO) {
                        continue;
                    }
                    long dx = (long) blockX - centerX;
                    long dy = (long) blockY - centerY;
                    long dz = (long) blockZ - centerZ;
                    long distance = dx * dx + dy * dy + dz * dz;
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = new PortalLocation(world.field_73011_w.field_76574_g, blockX, blockY, blockZ);
                    }
                }
            }
        }
        return nearest == null ? null : normalizePortal(world, nearest);
    }

    /**
     * Turns any block of a portal into one canonical location. It walks down to the lowest portal
     * block in that column, traces the bottom row both ways along X and along Z, and returns the
     * low end of the longer run, with X winning a tie. Blocks of the same flat portal thus map to
     * the same location, which the exact link matching relies on. Null means another dimension, an
     * out-of-range position or no portal block. Example: a bottom row at x 10..11, y 64, z 5,
     * reached from (11, 66, 5), gives (10, 64, 5).
     */
    private static PortalLocation normalizePortal(WorldServer world, PortalLocation portal) {
        if (portal == null || portal.dimension != world.field_73011_w.field_76574_g || !isCoordinateSane(world, portal)
                || world.func_147439_a(portal.x, portal.y, portal.z) != Blocks.field_150427_aO) {
            return null;
        }

        int bottomY = portal.y;
        while (bottomY > 0 && world.func_147439_a(portal.x, bottomY - 1, portal.z) == Blocks.field_150427_aO) {
            bottomY--;
        }

        int minX = portal.x;
        int maxX = portal.x;
        while (minX > portal.x - MAX_PORTAL_SCAN_RADIUS && minX > -WORLD_LIMIT &&
                world.func_147439_a(minX - 1, bottomY, portal.z) == Blocks.field_150427_aO) {
            minX--;
        }
        while (maxX < portal.x + MAX_PORTAL_SCAN_RADIUS && maxX < WORLD_LIMIT &&
                world.func_147439_a(maxX + 1, bottomY, portal.z) == Blocks.field_150427_aO) {
            maxX++;
        }

        int minZ = portal.z;
        int maxZ = portal.z;
        while (minZ > portal.z - MAX_PORTAL_SCAN_RADIUS && minZ > -WORLD_LIMIT &&
                world.func_147439_a(portal.x, bottomY, minZ - 1) == Blocks.field_150427_aO) {
            minZ--;
        }
        while (maxZ < portal.z + MAX_PORTAL_SCAN_RADIUS && maxZ < WORLD_LIMIT &&
                world.func_147439_a(portal.x, bottomY, maxZ + 1) == Blocks.field_150427_aO) {
            maxZ++;
        }

        if (maxX - minX >= maxZ - minZ) {
            return new PortalLocation(world.field_73011_w.field_76574_g, minX, bottomY, portal.z);
        }
        return new PortalLocation(world.field_73011_w.field_76574_g, portal.x, bottomY, minZ);
    }

    /**
     * Moves the player to the middle of the portal's long side, half a block above its bottom row,
     * keeping yaw and pitch. If the bounding box then collides with anything, the move is undone
     * and false is returned. Continuing the example, the span x 10..11 gives targetX (10+11+1)*0.5
     * = 11.0, targetZ 5.5 and targetY 64.5.
     */
    private static boolean placeSafely(WorldServer world, EntityPlayerMP player, PortalLocation rawPortal) {
        PortalLocation portal = normalizePortal(world, rawPortal);
        if (portal == null) {
            return false;
        }

        // The span is traced again from the normalized corner to find the far end used for
        // centring.
        int minX = portal.x;
        int maxX = portal.x;
        while (minX > portal.x - MAX_PORTAL_SCAN_RADIUS && minX > -WORLD_LIMIT &&
                world.func_147439_a(minX - 1, portal.y, portal.z) == Blocks.field_150427_aO) {
            minX--;
        }
        while (maxX < portal.x + MAX_PORTAL_SCAN_RADIUS && maxX < WORLD_LIMIT &&
                world.func_147439_a(maxX + 1, portal.y, portal.z) == Blocks.field_150427_aO) {
            maxX++;
        }

        int minZ = portal.z;
        int maxZ = portal.z;
        while (minZ > portal.z - MAX_PORTAL_SCAN_RADIUS && minZ > -WORLD_LIMIT &&
                world.func_147439_a(portal.x, portal.y, minZ - 1) == Blocks.field_150427_aO) {
            minZ--;
        }
        while (maxZ < portal.z + MAX_PORTAL_SCAN_RADIUS && maxZ < WORLD_LIMIT &&
                world.func_147439_a(portal.x, portal.y, maxZ + 1) == Blocks.field_150427_aO) {
            maxZ++;
        }

        boolean xAxis = maxX - minX >= maxZ - minZ;
        double targetX = xAxis ? (minX + maxX + 1) * 0.5D : portal.x + 0.5D;
        double targetZ = xAxis ? portal.z + 0.5D : (minZ + maxZ + 1) * 0.5D;
        double targetY = portal.y + 0.5D;

        // Saved so the player can be put back when the target spot is obstructed.
        double oldX = player.field_70165_t;
        double oldY = player.field_70163_u;
        double oldZ = player.field_70161_v;
        float yaw = player.field_70177_z;
        float pitch = player.field_70125_A;

        player.func_70012_b(targetX, targetY, targetZ, yaw, pitch);
        if (!world.func_72945_a(player, player.field_70121_D).isEmpty()) {
            // setLocationAndAngles adds the entity's y offset to the given Y, so subtracting it
            // first puts the player back at the original Y.
            player.func_70012_b(oldX, oldY - player.field_70129_M, oldZ, yaw, pitch);
            return false;
        }

        // Clearing motion and fall distance keeps the player from carrying velocity or built-up
        // fall damage out of the portal.
        player.field_70159_w = 0D;
        player.field_70181_x = 0D;
        player.field_70179_y = 0D;
        player.field_70143_R = 0F;
        return true;
    }

    /**
     * Walks the link list from the newest entry back, since storeLink appends, and returns the TO
     * endpoint of the first entry whose dimensions match and whose FROM endpoint has a distanceSq
     * of zero to the source. Returns null if none of the examined entries match.
     */
    private static PortalLocation findRememberedDestination(EntityPlayerMP player, PortalLocation source,
            int destinationDimension) {
        NBTTagList links = getLinkList(player);
        // Newest links first, looking at no more than MAX_LINKS entries.
        int checked = 0;
        // checked++ runs only after index >= 0 holds, so it counts entries actually examined, at
        // most MAX_LINKS.
        for (int index = links.func_74745_c() - 1; index >= 0 && checked++ < MAX_LINKS; index--) {
            NBTTagCompound entry = links.func_150305_b(index);
            if (entry.func_74762_e(FROM_DIM) != source.dimension
                    || entry.func_74762_e(TO_DIM) != destinationDimension) {
                continue;
            }

            PortalLocation from = readLocation(entry, true);
            PortalLocation to = readLocation(entry, false);
            if (from != null && to != null && source.distanceSq(from) <= LINK_MATCH_DISTANCE_SQ) {
                return to;
            }
        }
        return null;
    }

    /**
     * Replaces any entry with the same FROM portal and destination dimension, so each departure
     * portal keeps one link per direction. The new link is appended as the newest, then the oldest
     * entries at the front are dropped while more than MAX_LINKS remain.
     */
    private static void storeLink(EntityPlayerMP player, PortalLocation from, PortalLocation to) {
        NBTTagList links = getLinkList(player);
        // Iterating backwards means a removal by index never skips the entry that shifts into the
        // freed slot.
        for (int index = links.func_74745_c() - 1; index >= 0; index--) {
            NBTTagCompound entry = links.func_150305_b(index);
            PortalLocation existingFrom = readLocation(entry, true);
            if (existingFrom != null && existingFrom.dimension == from.dimension &&
                    entry.func_74762_e(TO_DIM) == to.dimension &&
                    existingFrom.distanceSq(from) <= LINK_MATCH_DISTANCE_SQ) {
                links.func_74744_a(index);
            }
        }

        NBTTagCompound entry = new NBTTagCompound();
        writeLocation(entry, true, from);
        writeLocation(entry, false, to);
        links.func_74742_a(entry);

        while (links.func_74745_c() > MAX_LINKS) {
            links.func_74744_a(0);
        }
    }

    /**
     * Deletes every entry linking exactly this source portal to exactly this target in the
     * destination dimension; links from the same source to other targets are kept.
     */
    private static void removeLink(EntityPlayerMP player, PortalLocation source, int destinationDimension,
            PortalLocation target) {
        NBTTagList links = getLinkList(player);
        for (int index = links.func_74745_c() - 1; index >= 0; index--) {
            NBTTagCompound entry = links.func_150305_b(index);
            PortalLocation from = readLocation(entry, true);
            PortalLocation to = readLocation(entry, false);
            if (from != null && to != null && from.dimension == source.dimension &&
                    from.distanceSq(source) <= LINK_MATCH_DISTANCE_SQ &&
                    to.dimension == destinationDimension &&
                    to.distanceSq(target) == LINK_MATCH_DISTANCE_SQ) {
                links.func_74744_a(index);
            }
        }
    }

    /**
     * Returns the list object attached to the player's NBT, so callers' edits persist without an
     * explicit write-back. Along the way it creates PlayerPersisted if missing, replaces a missing
     * or non-list value with an empty list, and keeps only the newest MAX_LINKS entries, copied
     * into a fresh list. It also deletes entries whose endpoints fail readLocation or don't pair
     * Overworld and Nether.
     */
    private static NBTTagList getLinkList(EntityPlayer player) {
        NBTTagCompound entityData = player.getEntityData();
        NBTTagCompound persisted;
        if (entityData.func_150297_b("PlayerPersisted", 10)) {
            persisted = entityData.func_74775_l("PlayerPersisted");
        } else {
            persisted = new NBTTagCompound();
            entityData.func_74782_a("PlayerPersisted", persisted);
        }

        // NBT type 9 is a list and 10 a compound, so the stored value must be a list of compounds.
        NBTTagList links = persisted.func_150297_b(LINKS_KEY, 9)
                ? persisted.func_150295_c(LINKS_KEY, 10) : new NBTTagList();
        if (links.func_74745_c() > MAX_LINKS) {
            NBTTagList capped = new NBTTagList();
            for (int index = links.func_74745_c() - MAX_LINKS; index < links.func_74745_c(); index++) {
                capped.func_74742_a(links.func_150305_b(index).func_74737_b());
            }
            links = capped;
        }
        // The list is attached before pruning, so the removals below act on the stored list.
        persisted.func_74782_a(LINKS_KEY, links);

        for (int index = links.func_74745_c() - 1; index >= 0; index--) {
            NBTTagCompound entry = links.func_150305_b(index);
            PortalLocation from = readLocation(entry, true);
            PortalLocation to = readLocation(entry, false);
            if (from == null || to == null || !isNetherPair(from.dimension, to.dimension)) {
                links.func_74744_a(index);
            }
        }
        return links;
    }

    private static void writeLocation(NBTTagCompound tag, boolean from, PortalLocation location) {
        tag.func_74768_a(from ? FROM_DIM : TO_DIM, location.dimension);
        tag.func_74768_a(from ? FROM_X : TO_X, location.x);
        tag.func_74768_a(from ? FROM_Y : TO_Y, location.y);
        tag.func_74768_a(from ? FROM_Z : TO_Z, location.z);
    }

    private static PortalLocation readLocation(NBTTagCompound tag, boolean from) {
        String dimKey = from ? FROM_DIM : TO_DIM;
        String xKey = from ? FROM_X : TO_X;
        String yKey = from ? FROM_Y : TO_Y;
        String zKey = from ? FROM_Z : TO_Z;
        // Type 99 matches any numeric tag; an endpoint missing any of its four fields reads as
        // null rather than as zeros.
        if (!tag.func_150297_b(dimKey, 99) || !tag.func_150297_b(xKey, 99) || !tag.func_150297_b(yKey, 99)
                || !tag.func_150297_b(zKey, 99)) {
            return null;
        }

        int dimension = tag.func_74762_e(dimKey);
        int x = tag.func_74762_e(xKey);
        int y = tag.func_74762_e(yKey);
        int z = tag.func_74762_e(zKey);
        // Reject dimensions outside the Overworld/Nether pair and out-of-range coordinates.
        if ((dimension != 0 && dimension != -1) ||
                Math.abs((long) x) > WORLD_LIMIT ||
                Math.abs((long) z) > WORLD_LIMIT ||
                y < 0 || y > 4096) {
            return null;
        }
        return new PortalLocation(dimension, x, y, z);
    }

    /**
     * Unlike readLocation, this check bounds Y by the world's actual height rather than by 4096.
     */
    private static boolean isCoordinateSane(WorldServer world, PortalLocation portal) {
        return Math.abs((long) portal.x) <= WORLD_LIMIT &&
                Math.abs((long) portal.z) <= WORLD_LIMIT &&
                portal.y >= 0 && portal.y < world.func_72940_L();
    }

    private static boolean isNetherPair(int source, int destination) {
        return source == OVERWORLD && destination == NETHER || source == NETHER && destination == OVERWORLD;
    }

    /**
     * Per-player state kept between beginTransfer and completeTransfer; only rememberedDestination
     * changes, being replaced or cleared by placeAtRememberedPortal.
     */
    private static final class PendingTransfer {
        private final PortalLocation source;
        private final int destinationDimension;
        private PortalLocation rememberedDestination;

        private PendingTransfer(PortalLocation source, int destinationDimension, PortalLocation rememberedDestination) {
            this.source = source;
            this.destinationDimension = destinationDimension;
            this.rememberedDestination = rememberedDestination;
        }
    }
}
