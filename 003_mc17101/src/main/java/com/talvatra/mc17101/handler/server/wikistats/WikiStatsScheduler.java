/*
 * Drives the daily automatic wiki-statistics publish from server ticks. Each END-phase tick
 * advances WikiStatsUptime. While the config is enabled, tryStart runs once every
 * CHECK_INTERVAL_TICKS and decides whether to call WikiStatsService.startAutomaticPublish. The
 * shared singleton keeps a retry timestamp and a failure count for the current Stockholm date;
 * tryStart and onAutomaticPublishFinished update them.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.WikiStatsConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

public final class WikiStatsScheduler {

    public static final WikiStatsScheduler INSTANCE = new WikiStatsScheduler();

    private static final ZoneId STOCKHOLM = ZoneId.of("Europe/Stockholm");
    /**
     * Evaluates to 1200 ticks, which is one minute at 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 20 * 60;
    private static final long RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(30);
    private static final int MAX_FAILED_ATTEMPTS_PER_DAY = 3;

    private int ticksUntilCheck = CHECK_INTERVAL_TICKS;
    private long lastAttemptMillis;
    private int failedAttemptsToday;
    private String failedAttemptsDate = "";

    private WikiStatsScheduler() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        // Runs before the enabled gate, so uptime also ticks while automatic publishing is off.
        WikiStatsUptime.tick();
        if (!WikiStatsConfig.enabled)
            return;
        // The pre-decrement makes the check fire on the 1200th END tick after the counter is
        // re-armed.
        if (--ticksUntilCheck > 0)
            return;
        ticksUntilCheck = CHECK_INTERVAL_TICKS;
        tryStart(false);
    }

    /**
     * Clears the retry timestamp and failure count. forceNow then skips the date, hour and
     * daily-cap gates, but the config must still be enabled and valid.
     */
    public void requestImmediatePublish() {
        ticksUntilCheck = CHECK_INTERVAL_TICKS;
        lastAttemptMillis = 0;
        failedAttemptsToday = 0;
        tryStart(true);
    }

    public void resetSession() {
        ticksUntilCheck = CHECK_INTERVAL_TICKS;
        lastAttemptMillis = 0;
        failedAttemptsToday = 0;
        failedAttemptsDate = "";
        WikiStatsService.resetSession();
        WikiStatsUptime.resetSession();
        WikiStatsSupplemental.resetSession();
    }

    /**
     * A success resets the count for the day. A failure goes through noteFailure, keyed by the
     * date the attempt was started for.
     */
    void onAutomaticPublishFinished(String date, boolean success) {
        if (success) {
            failedAttemptsToday = 0;
            return;
        }
        noteFailure(date);
    }

    /**
     * The count belongs to one date, so the first failure on a new date restarts it at 1. The
     * error is logged at the third failure and at each later failure that day.
     */
    private void noteFailure(String date) {
        if (!date.equals(failedAttemptsDate)) {
            failedAttemptsDate = date;
            failedAttemptsToday = 0;
        }
        if (++failedAttemptsToday >= MAX_FAILED_ATTEMPTS_PER_DAY) {
            OnePointSevenMod.LOG.error(
                "Automatic wiki statistics publish failed {} times on {}; giving up " + "until tomorrow. Fix the cause, then run /wikistats push all",
                failedAttemptsToday, date);
        }
    }

    private void tryStart(boolean forceNow) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || !WikiStatsConfig.enabled)
            return;

        // Uses Europe/Stockholm for both "today" and the publish hour, not the server's default
        // zone.
        ZonedDateTime now = ZonedDateTime.now(STOCKHOLM);
        String date = now.toLocalDate().toString();
        if (!forceNow && date.equals(WikiStatsConfig.lastAutomaticPublishDate))
            return;
        if (!forceNow && now.getHour() < WikiStatsConfig.dailyPublishHour)
            return;
        if (!forceNow && date.equals(failedAttemptsDate)
            && failedAttemptsToday >= MAX_FAILED_ATTEMPTS_PER_DAY)
            return;

        long currentMillis = System.currentTimeMillis();
        // The retry delay also applies to forced runs. Example: an attempt at 10:00 blocks checks
        // at 10:20, and a check at 10:31 proceeds.
        if (lastAttemptMillis != 0 && currentMillis - lastAttemptMillis < RETRY_DELAY_MS)
            return;
        // Stored before config validation, so a missing field is warned about at most once per 30
        // minutes.
        lastAttemptMillis = currentMillis;

        String missing = WikiStatsConfig.dailyValidationError();
        if (missing != null) {
            OnePointSevenMod.LOG.warn(
                "Automatic wiki statistics publish is enabled but config field {} is missing",
                missing);
            return;
        }

        WikiStatsService.StartOutcome outcome = WikiStatsService.startAutomaticPublish(server, date);
        if (outcome == WikiStatsService.StartOutcome.BUSY) {
            // A publish is already running; clear the retry delay so the next check tries again.
            lastAttemptMillis = 0;
        } else if (outcome == WikiStatsService.StartOutcome.FAILED) {
            noteFailure(date);
        }
        // STARTED: no failure is counted here.
    }
}
