/*
 * Matches replies from a target player to whoever asked for them, by keeping a first-in first-out
 * queue of pending requesters in the shared static PENDING map for each pair of target UUID and
 * query Type. register and registerAudit enqueue through offer, which also prunes expired entries
 * and trims the queue to its cap. consumeAnswer later takes the oldest live entry and turns it
 * into an Answer. cleanupPlayer prunes one player's entries on either side, and resetSession
 * empties everything.
 */
package com.talvatra.mc17101.core.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public final class AdminQueryTracker {

    public enum Type { MOD_LIST, RESOURCE_PACK }

    /**
     * Requester markers stored in place of a player UUID: CONSOLE makes consumeAnswer answer with
     * the server itself, and AUDIT makes it return an audit Answer with no requester.
     */
    private static final UUID CONSOLE = new UUID(0L, 0L);
    private static final UUID AUDIT = new UUID(0L, 1L);
    /**
     * Each entry lives 30 s from when it is queued; for example, one queued at t=1000 ms gets
     * expiresAt 31000 and is discarded by any prune at or after 31000.
     */
    private static final long REQUEST_TTL_MS = 30_000L;
    /**
     * When a ninth request arrives for the same target and type, the oldest entry is dropped
     * first.
     */
    private static final int MAX_PENDING_PER_TARGET = 8;
    private static final ConcurrentMap<QueryKey, ConcurrentLinkedQueue<PendingQuery>> PENDING =
        new ConcurrentHashMap<>();

    private AdminQueryTracker() {}

    public static boolean canRequest(ICommandSender requester) {
        return requester instanceof EntityPlayerMP || requester instanceof MinecraftServer;
    }

    public static void register(EntityPlayerMP target, ICommandSender requester, Type type) {
        if (target == null || !canRequest(requester) || type == null) return;
        // A player requester is stored only by UUID and is resolved back to an online player
        // through findOnlinePlayer when the answer arrives.
        UUID requesterId = requester instanceof EntityPlayerMP
            ? ((EntityPlayerMP) requester).func_110124_au()
            : CONSOLE;
        offer(target, type, requesterId);
    }

    public static void registerAudit(EntityPlayerMP target, Type type) {
        if (target == null || type == null) return;
        offer(target, type, AUDIT);
    }

    private static void offer(EntityPlayerMP target, Type type, UUID requesterId) {
        QueryKey key = new QueryKey(target.func_110124_au(), type);
        // compute runs the create, prune, trim and append steps as one atomic update of this key,
        // so two concurrent offers for the same key cannot each create a queue and lose one.
        PENDING.compute(key, (ignored, queue) -> {
            if (queue == null) queue = new ConcurrentLinkedQueue<>();
            discardExpired(queue, System.currentTimeMillis());
            // This is a loop rather than a single poll so the cap is restored even if the size
            // has ever gone past it.
            while (queue.size() >= MAX_PENDING_PER_TARGET) {
                queue.poll();
            }
            queue.offer(new PendingQuery(requesterId, System.currentTimeMillis() + REQUEST_TTL_MS));
            return queue;
        });
    }

    public static Answer consumeAnswer(EntityPlayerMP target, Type type) {
        if (target == null || type == null) return null;
        QueryKey key = new QueryKey(target.func_110124_au(), type);
        ConcurrentLinkedQueue<PendingQuery> queue = PENDING.get(key);
        if (queue == null) return null;
        long now = System.currentTimeMillis();
        discardExpired(queue, now);
        PendingQuery query = queue.poll();
        // computeIfPresent drops the mapping only if it still points at this queue and it is empty.
        PENDING.computeIfPresent(key, (ignored, current) ->
            current == queue && current.isEmpty() ? null : current);
        // Results: null when nothing is pending; an audit Answer with a null requester; the server
        // for a console request; otherwise the online requester, which is null inside the Answer
        // if that player is no longer listed.
        if (query == null) return null;
        if (AUDIT.equals(query.requesterId)) return new Answer(null, true);
        if (CONSOLE.equals(query.requesterId)) {
            return new Answer(MinecraftServer.func_71276_C(), false);
        }
        return new Answer(findOnlinePlayer(query.requesterId), false);
    }

    public static final class Answer {
        public final ICommandSender requester;
        public final boolean audit;

        private Answer(ICommandSender requester, boolean audit) {
            this.requester = requester;
            this.audit = audit;
        }
    }

    /**
     * Drops every queue targeting this player, removes this player's own requests from all other
     * queues, and deletes any queue left empty; the two-argument remove deletes a mapping only if
     * it still holds the queue seen here.
     */
    public static void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;
        for (Map.Entry<QueryKey, ConcurrentLinkedQueue<PendingQuery>> entry : PENDING.entrySet()) {
            ConcurrentLinkedQueue<PendingQuery> queue = entry.getValue();
            if (playerId.equals(entry.getKey().targetId)) {
                PENDING.remove(entry.getKey(), queue);
                continue;
            }
            for (PendingQuery query : queue) {
                if (playerId.equals(query.requesterId)) queue.remove(query);
            }
            if (queue.isEmpty()) PENDING.remove(entry.getKey(), queue);
        }
    }

    public static void resetSession() {
        PENDING.clear();
    }

    /**
     * Removes only the leading run of expired entries and stops at the first head that is still
     * live.
     */
    private static void discardExpired(ConcurrentLinkedQueue<PendingQuery> queue, long now) {
        PendingQuery head;
        while ((head = queue.peek()) != null && head.expiresAt <= now) {
            queue.poll();
        }
    }

    /**
     * Scans the server's player list linearly for the UUID; returns null when the server or list
     * is missing, or when no player matches.
     */
    private static EntityPlayerMP findOnlinePlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) return null;
        for (Object value : server.func_71203_ab().field_72404_b) {
            if (!(value instanceof EntityPlayerMP)) continue;
            EntityPlayerMP player = (EntityPlayerMP) value;
            if (playerId.equals(player.func_110124_au())) return player;
        }
        return null;
    }

    private static final class PendingQuery {
        private final UUID requesterId;
        private final long expiresAt;

        private PendingQuery(UUID requesterId, long expiresAt) {
            this.requesterId = requesterId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class QueryKey {
        private final UUID targetId;
        private final Type type;

        private QueryKey(UUID targetId, Type type) {
            this.targetId = targetId;
            this.type = type;
        }

        /**
         * Value equality on target UUID and type lets offer and consumeAnswer build new keys that
         * land on the same map entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof QueryKey)) return false;
            QueryKey other = (QueryKey) obj;
            return targetId.equals(other.targetId) && type == other.type;
        }

        @Override
        public int hashCode() {
            return 31 * targetId.hashCode() + type.hashCode();
        }
    }
}
