package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.network.MessageRequestCape;
import com.talvatra.mc17101.network.MessageUploadCape;
import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.entity.Entity;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Client side of cape sharing.
 *
 * <p>Two responsibilities:
 * <ul>
 *   <li><b>Send our own cape.</b> After connecting, on the first client tick
 *       ({@link TickEvent.ClientTickEvent} END) with a player and a world,
 *       upload the active cape file's bytes to the server, or an empty
 *       upload if our cape is disabled.</li>
 *   <li><b>Request remote capes.</b> When a remote player joins our client
 *       world, ask the server for their cape bytes once per connection, and
 *       again, rate limited, when a cape was evicted from the local cache.</li>
 * </ul>
 */
@SideOnly(Side.CLIENT)
public final class CapeClientHandler {

    /**
     * The single instance registered on the event buses.
     */
    public static final CapeClientHandler INSTANCE = new CapeClientHandler();

    private CapeClientHandler() {
    }

    // ------------------------------------------------------------------
    //  Part 1 — send our own cape after connecting
    // ------------------------------------------------------------------

    /** Set on connect, consumed on the first client tick that has a player
     *  and a world. */
    private volatile boolean pendingUpload = false;

    @SubscribeEvent
    public void onClientConnected(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        NetworkThreadUtil.resetClientIngress();
        // New connection: let every remote player get re-requested.
        requested.clear();
        // Eviction cooldowns belong to one connection and start over on each new one.
        clearEvictionRequestState();
        pendingUpload = true;
    }

    @SubscribeEvent
    public void onClientDisconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // A disconnect before the first ready tick cancels the pending upload.
        pendingUpload = false;
        requested.clear();
        clearEvictionRequestState();
    }

    /**
     * Sends our own cape once the player and the world exist after connecting.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !pendingUpload) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null) {
            return; // still connecting, try next tick
        }
        // Cleared before uploading, so each connection makes at most one upload attempt.
        pendingUpload = false;
        uploadOwnCape();
    }

    private void uploadOwnCape() {
        if (!ClientCapeManager.INSTANCE.isOwnCapeEnabled()) {
            // No cape or a hidden one: send an empty upload.
            NetworkHandler.sendToServer(new MessageUploadCape(new byte[0]));
            return;
        }
        byte[] bytes = ClientCapeManager.INSTANCE.readOwnCapeBytes();
        if (bytes == null || bytes.length == 0) {
            return; // nothing to send
        }
        // Over the size limit: warn in the log and in chat instead of sending.
        if (bytes.length > 8192) {
            OnePointSevenMod.LOG.warn("The active cape file is {} bytes, over the {}-byte limit; it was not uploaded", bytes.length, 8192);
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(new ChatComponentTranslation("btb.cape.too_large", 8192));
            }
            return;
        }
        NetworkHandler.sendToServer(new MessageUploadCape(bytes));

        // Show our own cape locally without waiting for the server.
        UUID ownUuid = localPlayerUuid();
        if (ownUuid != null) {
            ClientCapeManager.INSTANCE.receiveCape(ownUuid, bytes);
        }
    }

    // ------------------------------------------------------------------
    //  Part 2 — request others' capes upon entity spawn
    // ------------------------------------------------------------------

    /** UUIDs we've already sent a request for this connection, to avoid
     *  re-sending when the same player joins the world again. */
    private final Set<UUID> requested = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Minimum interval between requests for the same evicted uuid, and between
     * any two requests for evicted capes.
     */
    private static final long EVICTED_REQUEST_COOLDOWN_NANOS = TimeUnit.MINUTES.toNanos(1L);
    private static final long GLOBAL_EVICTED_REQUEST_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1L);
    private static final int MAX_EVICTED_REQUEST_TIMES = 1024;

    /**
     * Last request time per evicted uuid, least recently used entries dropped
     * past {@link #MAX_EVICTED_REQUEST_TIMES}.
     */
    private final Map<UUID, Long> evictedRequestTimes = Collections.synchronizedMap(new LinkedHashMap<UUID, Long>(128, 0.75F, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Long> eldest) {
            return size() > MAX_EVICTED_REQUEST_TIMES;
        }
    });

    /**
     * Guarded by the evictedRequestTimes lock. 0 means no evicted cape has been requested yet on
     * this connection.
     */
    private long lastGlobalEvictedRequest;

    @SubscribeEvent
    public void onEntityJoinWorld(EntityJoinWorldEvent event) {
        Entity e = event.entity;
        if (!(e instanceof AbstractClientPlayer)) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (e == mc.field_71439_g) {
            return; // our own entity.
        }
        UUID uuid = ((AbstractClientPlayer) e).func_110124_au();
        if (uuid == null || uuid.equals(localPlayerUuid())) {
            return;
        }
        // Already have it.
        if (ClientCapeManager.INSTANCE.hasCape(uuid)) {
            return;
        }

        // {@code requested.add} returns false when this uuid was already requested.
        if (!requested.add(uuid)) {
            return;
        }

        // Ask the server for their cape.
        NetworkHandler.sendToServer(new MessageRequestCape(uuid));
    }

    /**
     * Asks the server again for a cape evicted from the local cache, at most
     * once a minute per uuid and once a second overall.
     */
    public void requestEvictedCape(UUID uuid) {
        if (uuid == null) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Without a world or a server connection there is nowhere to send the request.
        if (mc.field_71441_e == null || mc.func_147114_u() == null) {
            return;
        }

        long now = System.nanoTime();
        // Both checks and both updates happen under one lock so two callers cannot both pass the
        // limits.
        synchronized (evictedRequestTimes) {
            Long previous = evictedRequestTimes.get(uuid);
            // Differences of nanoTime values stay correct across wraparound. For example, the same
            // uuid requested 30 seconds ago is refused.
            if (previous != null && now - previous < EVICTED_REQUEST_COOLDOWN_NANOS) {
                return;
            }
            // Also refuses any other uuid within 1 second of the last evicted request, such as one
            // 0.5 seconds later.
            if (lastGlobalEvictedRequest != 0L && now - lastGlobalEvictedRequest < GLOBAL_EVICTED_REQUEST_INTERVAL_NANOS) {
                return;
            }
            // Times are recorded only for a request that is actually sent.
            evictedRequestTimes.put(uuid, now);
            lastGlobalEvictedRequest = now;
        }

        // Mark it requested so a join does not send a second request.
        requested.add(uuid);
        NetworkHandler.sendToServer(new MessageRequestCape(uuid));
    }

    private void clearEvictionRequestState() {
        synchronized (evictedRequestTimes) {
            evictedRequestTimes.clear();
            lastGlobalEvictedRequest = 0L;
        }
    }

    /** Current Minecraft session's UUID, or null if not available. */
    private static UUID localPlayerUuid() {
        // Any failure reading the session gives null, which callers treat as an unknown own uuid.
        try {
            GameProfile profile = Minecraft.func_71410_x().func_110432_I().func_148256_e();
            return profile == null ? null : profile.getId();
        } catch (Throwable t) {
            return null;
        }
    }
}
