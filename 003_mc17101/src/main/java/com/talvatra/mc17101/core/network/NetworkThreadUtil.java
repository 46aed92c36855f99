/*
 * Guards inbound packets in two ways. Fixed-window counters refuse packets past a count per
 * window; they are held in static concurrent maps keyed by player UUID and message class on the
 * server, and by message class alone on the client. Schedulers hand handlers to the server or
 * client thread, and the server task rechecks that the player is still connected before running.
 * Entries leave the maps only through cleanupPlayer, resetSession or resetClientIngress.
 */
package com.talvatra.mc17101.core.network;

import com.talvatra.mc17101.OnePointSevenMod;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;

/** Keeps inbound packet dispatch off Netty and isolates failures to the player/message pair. */
public final class NetworkThreadUtil {

    public interface ServerTask {
        void run(EntityPlayerMP player);
    }

    /**
     * One counter per player and message class; an entry stays until cleanupPlayer or resetSession
     * removes it.
     */
    private static final Map<IngressKey, RateWindow> SERVER_INGRESS =
            new ConcurrentHashMap<IngressKey, RateWindow>();
    private static final Map<Class<?>, RateWindow> CLIENT_INGRESS =
            new ConcurrentHashMap<Class<?>, RateWindow>();

    private NetworkThreadUtil() {}

    /** Rate-limits inbound packets per player and message type on the server. */
    public static boolean allowServerIngress(
            MessageContext context, Class<?> messageType, int maximumPackets, long windowMillis) {
        if (context == null || messageType == null || maximumPackets <= 0 || windowMillis <= 0) {
            return false;
        }
        NetHandlerPlayServer netHandler = context.getServerHandler();
        EntityPlayerMP player = netHandler == null ? null : netHandler.field_147369_b;
        // Refuses the packet when the handler has no player, or when that player's field_71135_a
        // no longer points back to this handler.
        if (player == null || player.field_71135_a != netHandler) return false;
        long now = System.nanoTime();
        long windowNanos = TimeUnit.MILLISECONDS.toNanos(windowMillis);
        IngressKey key = new IngressKey(player.func_110124_au(), messageType);
        RateWindow window = SERVER_INGRESS.computeIfAbsent(key,
                unused -> new RateWindow(now));
        // computeIfAbsent yields one shared window per key, and locking it makes the reset, check
        // and increment sequence atomic across threads. Windows are fixed, not sliding: with 3
        // packets per 1000 ms, a fourth packet within 1000 ms of the window start is refused. The
        // first packet 1000 ms or more after the start restarts the window at its own arrival time
        // with count 0, and is then counted.
        synchronized (window) {
            if (now - window.startedAt >= windowNanos) {
                window.startedAt = now;
                window.count = 0;
            }
            if (window.count >= maximumPackets) return false;
            window.count++;
            return true;
        }
    }

    public static void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;
        // ConcurrentHashMap's weakly consistent iterator allows removing entries while iterating,
        // without ConcurrentModificationException.
        for (IngressKey key : SERVER_INGRESS.keySet()) {
            if (playerId.equals(key.playerId)) SERVER_INGRESS.remove(key);
        }
    }

    public static void resetSession() {
        SERVER_INGRESS.clear();
    }

    /** Rate-limits inbound packets per message type on the client. */
    public static boolean allowClientIngress(
            Class<?> messageType, int maximumPackets, long windowMillis) {
        if (messageType == null || maximumPackets <= 0 || windowMillis <= 0) return false;
        long now = System.nanoTime();
        long windowNanos = TimeUnit.MILLISECONDS.toNanos(windowMillis);
        // Same fixed-window logic as the server, but one counter per message class, shared by all
        // senders.
        RateWindow window = CLIENT_INGRESS.computeIfAbsent(messageType,
                unused -> new RateWindow(now));
        synchronized (window) {
            if (now - window.startedAt >= windowNanos) {
                window.startedAt = now;
                window.count = 0;
            }
            if (window.count >= maximumPackets) return false;
            window.count++;
            return true;
        }
    }

    /** Clears the client-side rate counters. */
    public static void resetClientIngress() {
        CLIENT_INGRESS.clear();
    }

    /**
     * Schedules a server packet handler and confines exceptions to that one packet.
     */
    public static void scheduleServer(MessageContext ctx, ServerTask task) {
        if (ctx == null || task == null) return;
        NetHandlerPlayServer netHandler = ctx.getServerHandler();
        if (netHandler == null) return;
        try {
            // The handler is captured now, but the player is read only when the task runs, since
            // the player may disconnect or receive a new handler in between.
            ServerThreadUtil.addScheduledTask(() -> {
                EntityPlayerMP player = netHandler.field_147369_b;
                MinecraftServer server = MinecraftServer.func_71276_C();
                // Drops the packet if the player is gone, if field_70128_L is set, if the handler
                // has changed, or if the player is not in the server's field_72404_b list.
                if (player == null || player.field_70128_L
                        || player.field_71135_a != netHandler
                        || server == null || server.func_71203_ab() == null
                        || !server.func_71203_ab().field_72404_b.contains(player)) return;
                try {
                    task.run(player);
                } catch (RuntimeException e) {
                    OnePointSevenMod.LOG.error(
                            "Unhandled error while processing a network packet", e);
                }
            });
        } catch (IllegalStateException e) {
            // Scheduling failed; the packet is dropped.
        } catch (RuntimeException e) {
            OnePointSevenMod.LOG.error(
                    "Failed to schedule a network packet on the server thread", e);
        }
    }

    /** Schedules a client packet handler on Minecraft's client thread. */
    @SideOnly(Side.CLIENT)
    public static void scheduleClient(Runnable task) {
        if (task == null) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no Minecraft instance, the task is silently dropped.
        if (minecraft != null) minecraft.func_152344_a(task);
    }

    private static final class RateWindow {
        long startedAt;
        int count;

        RateWindow(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    private static final class IngressKey {
        final UUID playerId;
        final Class<?> packetType;

        IngressKey(UUID playerId, Class<?> packetType) {
            this.playerId = playerId;
            this.packetType = packetType;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof IngressKey)) return false;
            IngressKey other = (IngressKey) object;
            // Message classes are compared by identity, which matches how Class equality works.
            return playerId.equals(other.playerId)
                    && packetType == other.packetType;
        }

        @Override
        public int hashCode() {
            return 31 * playerId.hashCode() + packetType.hashCode();
        }
    }
}
