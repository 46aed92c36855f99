package com.talvatra.mc17101.handler.admin;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Writes security-relevant events to AdminLog's security log.
 *
 * JOIN ATTEMPTS are mass-produced noise, so they collapse into one aggregated line per
 * identity per burst ("... tried 207 more times within the minute"); a burst closes after
 * its minute has passed, and when closeAll is called. The burst map is capped; beyond it
 * the oldest burst is closed and evicted.
 */
public final class SecurityLog {

    /**
     * Registered as an event listener for the tick sweep; all state is static.
     */
    public static final SecurityLog INSTANCE = new SecurityLog();

    /**
     * Length of one burst window; only the first attempt in a window is written out.
     */
    private static final long BURST_MS = 60_000;
    /**
     * Upper bound on open bursts; a new identity beyond it evicts the first entry.
     */
    private static final int MAX_BURSTS = 512;

    private static final class Burst {

        private final String category;
        private final String who;
        private long since;
        private int more;

        private Burst(String category, String who, long since) {
            this.category = category;
            this.who = who;
            this.since = since;
        }
    }

    /**
     * Insertion-ordered, so the first entry is the earliest inserted; putting an existing key
     * keeps its old position. Every access holds this map's monitor.
     */
    private static final Map<String, Burst> BURSTS = new LinkedHashMap<>();

    /**
     * Advanced only from the tick handler; it gates the sweep to every 20th tick.
     */
    private static int tickCounter;

    private SecurityLog() {}

    /** A refused login attempt (not whitelisted, banned, IP banned), throttled per identity. */
    public static void joinRefused(GameProfile profile, String text) {
        // Refusal texts matching none of the prefixes below are not logged.
        if (text == null) return;
        if (text.startsWith("You are not white-listed")) {
            joinAttempt("NOT WHITELISTED", who(profile), "tried to join");
        } else if (text.startsWith("You are banned")) {
            joinAttempt("BANNED", who(profile), "tried to join: " + afterFirstLine(text));
        } else if (text.startsWith("Your IP address is banned")) {
            joinAttempt("IP BANNED", who(profile), "tried to join from a banned IP: " + afterFirstLine(text));
        }
    }

    /** A player on the left-Discord list was declined. */
    public static void leftDiscord(GameProfile profile, String what) {
        joinAttempt("LEFT DISCORD", who(profile), "tried to join; on the left-Discord list since " + what);
    }

    /** An End-portal step (not throttled). */
    public static void endPortal(EntityPlayerMP player, String where, boolean trapped) {
        AdminLog.logSecurity(
            "END",
            who(player) + " stepped into an End portal at " + where
                + (trapped ? ": sent to spawn, off the whitelist, kicked" : ": let through (op)"));
    }

    /** A mod/pack on the watch list was reported by the client. */
    public static void flagged(EntityPlayerMP player, String category, String names) {
        AdminLog.logSecurity(
            "mod".equals(category) ? "FLAGGED MOD" : "FLAGGED PACK",
            who(player) + " runs a " + category + " on the watch list: " + names);
    }

    /** The client never answered the mod list check. */
    public static void noModList(EntityPlayerMP player) {
        AdminLog.logSecurity(
            "NO MOD LIST",
            who(player) + " did not answer the mod list check within 30 s");
    }

    private static String who(GameProfile profile) {
        return profile.getName() + " (" + (profile.getId() == null ? "no UUID" : profile.getId()) + ")";
    }

    private static String who(EntityPlayerMP player) {
        return player.func_70005_c_() + " (" + player.func_110124_au() + ")";
    }

    /**
     * Returns "" when there is no newline; otherwise the remaining lines joined by "; ", e.g. "You
     * are banned\nReason: x\nBy: y" gives "Reason: x; By: y".
     */
    private static String afterFirstLine(String text) {
        int nl = text.indexOf('\n');
        return nl < 0 ? "" : text.substring(nl + 1).replace("\n", "; ");
    }

    private static void joinAttempt(String category, String who, String event) {
        // The category is part of the key, so the same player banned and not whitelisted gets two
        // separate bursts.
        String key = category + "|" + who;
        long now = System.currentTimeMillis();
        synchronized (BURSTS) {
            Burst burst = BURSTS.get(key);
            // Within 60 s of the burst's first attempt; later attempts do not extend the window.
            if (burst != null && now - burst.since < BURST_MS) {
                burst.more++;
                return; // inside the window: counted, not logged (stop/tick closes it)
            }
            // The lapsed burst's count is written before the new burst replaces it under the same
            // key.
            if (burst != null) close(BURSTS.remove(key)); // window lapsed: close the finished burst
            if (BURSTS.size() >= MAX_BURSTS) closeOldest(); // keep the map bounded
            BURSTS.put(key, new Burst(category, who, now));
        }
        // Written outside the lock; only the first attempt of each burst reaches this line.
        AdminLog.logSecurity(category, who + " " + event);
    }

    /**
     * Burst-close sweep once per second (every 20 ticks): bursts whose minute has passed
     * are removed and closed.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Counts END phases only, so one increment per tick; every 20th is about once a second at
        // 20 ticks per second.
        if (++tickCounter % 20 != 0) return;
        long now = System.currentTimeMillis();
        synchronized (BURSTS) {
            Iterator<Burst> it = BURSTS.values().iterator();
            while (it.hasNext()) {
                Burst burst = it.next();
                if (now - burst.since < BURST_MS) continue;
                it.remove();
                close(burst);
            }
        }
    }

    private static void close(Burst burst) {
        // A burst with a single attempt writes nothing more; the first attempt was already logged.
        if (burst.more > 0) {
            AdminLog.logSecurity(
                burst.category,
                burst.who + " tried " + burst.more + " more time" + (burst.more == 1 ? "" : "s")
                    + " within the minute");
        }
    }

    /**
     * Caller holds the lock and has just seen at least MAX_BURSTS entries, so next() always finds
     * one.
     */
    private static void closeOldest() {
        Iterator<Burst> it = BURSTS.values().iterator();
        Burst oldest = it.next();
        it.remove();
        close(oldest);
    }

    /** Server stop: close every open burst. */
    public static void closeAll() {
        synchronized (BURSTS) {
            for (Burst burst : BURSTS.values()) {
                close(burst);
            }
            BURSTS.clear();
        }
    }

    /** New session. */
    public static void resetSession() {
        synchronized (BURSTS) {
            // Unlike closeAll, pending repeat counts are dropped without being logged.
            BURSTS.clear();
        }
        tickCounter = 0;
    }

    /** Test seam: every open burst counts as elapsed. */
    public static void endBurstsForTest() {
        synchronized (BURSTS) {
            for (Burst burst : BURSTS.values()) {
                // A start time of 0 is more than BURST_MS in the past, so the next sweep or
                // attempt closes the burst.
                burst.since = 0L;
            }
        }
    }

}
