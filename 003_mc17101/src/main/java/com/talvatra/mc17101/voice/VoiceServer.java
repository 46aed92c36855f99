package com.talvatra.mc17101.voice;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

/**
 * Where voice frames arrive from clients and leave towards clients.
 *
 * Spatial positions come from the server's actual entity coordinates, never
 * from anything the client sent. What the client supplies is only the Opus
 * packet and whether it ends the transmission.
 */
public final class VoiceServer {

    /** Per-player count of frames the player was actually transmitting, used
     *  to credit spoken seconds. */
    private static final java.util.Map<java.util.UUID, Integer> SPOKEN_FRAMES = new java.util.concurrent.ConcurrentHashMap<>();
    /** 50 frames per spoken second. */
    private static final int FRAMES_PER_SECOND = 50;

    /** Larger uplink frames are dropped, not relayed. */
    public static final int MAX_FRAME_BYTES = 512;

    private VoiceServer() {}

    /** Frames received from speakers. */
    private static final java.util.concurrent.atomic.AtomicLong STAT_FRAMES = new java.util.concurrent.atomic.AtomicLong();
    /** Playback packets sent to listeners. */
    private static final java.util.concurrent.atomic.AtomicLong STAT_RELAYED = new java.util.concurrent.atomic.AtomicLong();

    public static String statsForTest() {
        return "tracked " + TRACKED.size() + ", frames " + STAT_FRAMES.get() + ", relayed packets " + STAT_RELAYED.get();
    }

    /** Test accessor for the received frame counter. */
    public static long framesForTest() { return STAT_FRAMES.get(); }

    /** Test accessor for the relayed packet counter. */
    public static long relayedForTest() { return STAT_RELAYED.get(); }

    /** Players taking part in voice chat, by UUID. */
    private static final java.util.Map<java.util.UUID, net.minecraft.entity.player.EntityPlayerMP> TRACKED
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean announcedEnabled;
    /** -1 until the first config check has recorded the current settings. */
    private static int announcedRadius = -1;
    private static int configCheckTicks;

    /** Start relaying voice to and from a player. */
    public static void trackPlayer(net.minecraft.entity.player.EntityPlayerMP player) {
        // Keying by UUID means re-tracking replaces any stale entity object for the same player.
        if (player != null) TRACKED.put(player.func_110124_au(), player);
    }

    /** Remove a player from voice tracking (logout). */
    public static void cleanupPlayer(java.util.UUID playerId) {
        if (playerId != null) {
            TRACKED.remove(playerId);
            SPOKEN_FRAMES.remove(playerId);
        }
    }

    public static void resetSession() {
        TRACKED.clear();
        SPOKEN_FRAMES.clear();
        announcedRadius = -1;
    }

    /**
     * Send the current voice chat switch and radius to one player.
     */
    public static void sendConfig(net.minecraft.entity.player.EntityPlayerMP player) {
        com.talvatra.mc17101.core.network.NetworkHandler.sendTo(
                new com.talvatra.mc17101.network.MessageVoiceConfig(
                        com.talvatra.mc17101.core.config.ModConfig.voiceChatEnabled,
                        com.talvatra.mc17101.core.config.ModConfig.voiceChatRadius), player);
    }

    /** Server tick: push any toggle/slider change to every tracked client. */
    public static void tick() {
        // Config check every 20 ticks — cheap, and a changed setting reaches
        // clients without waiting for a rejoin.
        if (++configCheckTicks < 20) return;
        configCheckTicks = 0;
        boolean enabled = com.talvatra.mc17101.core.config.ModConfig.voiceChatEnabled;
        int radius = com.talvatra.mc17101.core.config.ModConfig.voiceChatRadius;
        // The −1 sentinel, restored by resetSession, stops the first check after a start from
        // broadcasting to everyone.
        if (announcedRadius < 0) { // first check: only record the current values
            announcedEnabled = enabled;
            announcedRadius = radius;
            return;
        }
        // Clients are messaged only when the switch or radius actually changed.
        if (enabled == announcedEnabled && radius == announcedRadius) return;
        announcedEnabled = enabled;
        announcedRadius = radius;
        for (net.minecraft.entity.player.EntityPlayerMP player : TRACKED.values()) {
            // Dead or disconnected players are skipped.
            if (player.field_70128_L || player.field_71135_a == null) continue;
            sendConfig(player);
        }
    }

    /** Handle one uplink frame from a speaker: relay to everyone in radius. */
    public static void handleFrame(net.minecraft.entity.player.EntityPlayerMP speaker, byte[] opusData, boolean end) {
        // The master switch is checked here, not by trusting the client to ask first.
        if (!com.talvatra.mc17101.core.config.ModConfig.voiceChatEnabled) return;
        // Oversized frames are dropped before any counter moves.
        if (speaker == null || opusData == null || opusData.length > MAX_FRAME_BYTES) return;
        STAT_FRAMES.incrementAndGet();
        // End-of-transmission and empty frames are not credited as speech.
        if (!end && opusData.length > 0) countSpokenFrame(speaker);

        double radius = com.talvatra.mc17101.core.config.ModConfig.voiceChatRadius;
        double radiusSq = radius * radius;
        double sx = speaker.field_70165_t;
        double sy = speaker.field_70163_u;
        double sz = speaker.field_70161_v;
        int dimension = speaker.field_71093_bK;

        Packet packet = null; // built lazily, only once a listener is in range

        for (net.minecraft.entity.player.EntityPlayerMP listener : TRACKED.values()) {
            // This is a reference check, so a speaker never hears their own frame.
            if (listener == speaker || listener.field_70128_L) continue;
            if (listener.field_71093_bK != dimension) continue;
            double dx = listener.field_70165_t - sx;
            double dy = listener.field_70163_u - sy;
            double dz = listener.field_70161_v - sz;
            // Comparing squared distances avoids a square root per listener. Positions are the
            // server's own entity coordinates.
            if (dx * dx + dy * dy + dz * dz > radiusSq) continue;
            if (listener.field_71135_a == null) continue;
            if (packet == null) {
                // The same packet goes to every listener.
                packet = buildPlaybackPacket(speaker.func_145782_y(), (float) sx, (float) sy + speaker.func_70047_e(), (float) sz, opusData, end);
            }
            // The one prebuilt packet is queued directly on each listener's connection.
            listener.field_71135_a.field_147371_a.func_150725_a(packet, new io.netty.util.concurrent.GenericFutureListener[0]);
            STAT_RELAYED.incrementAndGet();
        }
    }

    /** Counts frames that carry speech and credits one second of voice chat
     *  every FRAMES_PER_SECOND frames, on the server thread. */
    private static void countSpokenFrame(net.minecraft.entity.player.EntityPlayerMP speaker) {
        java.util.UUID id = speaker.func_110124_au();
        Integer previous = SPOKEN_FRAMES.get(id);
        int frames = (previous == null ? 0 : previous) + 1;
        // Credit comes in whole seconds. A remainder under 50 frames stays in the map until
        // cleanupPlayer or resetSession.
        if (frames >= FRAMES_PER_SECOND) {
            SPOKEN_FRAMES.put(id, 0);
            // Recording is handed to the server thread rather than done inline.
            com.gtnewhorizon.gtnhlib.util.ServerThreadUtil.addScheduledTask(
                    () -> com.talvatra.mc17101.core.PlayerActionStats.recordVoiceChatSeconds(speaker, 1));
        } else {
            SPOKEN_FRAMES.put(id, frames);
        }
    }

    private static Packet buildPlaybackPacket(int speakerId, float x, float y, float z, byte[] opusData, boolean end) {
        // This is only the starting capacity; the Netty buffer grows if the body needs more.
        PacketBuffer buffer = new PacketBuffer(io.netty.buffer.Unpooled.buffer(opusData.length + 24));
        // The discriminator byte is written by hand ahead of the body, because the packet is
        // assembled raw for channel mc17101.
        buffer.writeByte(com.talvatra.mc17101.core.network.NetworkHandler.getVoicePlaybackDiscriminator());
        com.talvatra.mc17101.network.MessageVoicePlayback.writeBody(
                buffer, speakerId, x, y, z, opusData, end);
        return new cpw.mods.fml.common.network.internal.FMLProxyPacket(buffer, "mc17101")
                .toS3FPacket();
    }
}
