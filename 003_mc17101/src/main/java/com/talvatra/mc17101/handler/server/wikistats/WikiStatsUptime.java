package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Time since the counter began. Saved with the world, and in an ordinary file
 * beside the world that is rewritten every minute.
 *
 * The span before the counter began is reconstructed once from the server
 * logs and added to the figure.
 */
public final class WikiStatsUptime extends WorldSavedData {
    // Keys persisted in the world data and in the backup file.
    private static final String DATA_NAME         = "btb_wikistats_uptime";
    /**
     * These key names are read back from existing saves and backups. Renaming one loses that
     * value.
     */
    private static final String START_KEY         = "TrackingStartEpochMillis";
    private static final String UPTIME_KEY        = "AccumulatedUptimeMillis";
    private static final String HISTORY_START_KEY = "LogHistoryStartEpochMillis";
    private static final String HISTORY_DOWN_KEY  = "LogHistoryDowntimeMillis";
    private static final String HISTORY_UNTIL_KEY = "LogHistoryUntilEpochMillis";

    /** A plain file in the world directory. */
    private static final String BACKUP_FILE = "btb_uptime.properties";

    private static final long CHECKPOINT_NANOS = 60L * 1000L * 1000L * 1000L;
    /** A start more than this far in the future is rejected as invalid. */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private static WikiStatsUptime active;
    private static long lastAccountedNanos;
    private static File backupFile;

    private long trackingStartEpochMillis;
    private long accumulatedUptimeMillis;

    /** Reconstructed from the logs on a background thread. */
    private volatile long historyStartEpochMillis;
    private volatile long historyDowntimeMillis;
    private volatile long historyUntilEpochMillis;

    public WikiStatsUptime(String name) {
        super(name);
    }

    public static void beginSession(MinecraftServer server) {
        // Cleared first so that, when the overworld is unavailable, no earlier session stays
        // active and tick and capture do nothing.
        resetSession();

        WorldServer overworld = server == null ? null : server.func_71218_a(0);
        if (overworld == null || overworld.field_72988_C == null) {
            OnePointSevenMod.LOG.warn(
                "Could not start the wiki uptime measurement because the Overworld is unavailable");
            return;
        }

        WikiStatsUptime data = (WikiStatsUptime) overworld.field_72988_C.func_75742_a(WikiStatsUptime.class, DATA_NAME);
        if (data == null) {
            data = new WikiStatsUptime(DATA_NAME);
            overworld.field_72988_C.func_75745_a(DATA_NAME, data);
        }

        File worldDir = DimensionManager.getCurrentSaveRootDirectory();
        backupFile = worldDir == null ? null : new File(worldDir, BACKUP_FILE);

        long now = System.currentTimeMillis();
        long[] backup = readBackup(backupFile);
        long[] chosen = reconcile(new long[] {
                data.trackingStartEpochMillis, data.accumulatedUptimeMillis },
                backup == null ? null : new long[] { backup[0], backup[1] }, now);

        // The data is changed and logged only when reconcile chose something else.
        if (chosen[0] != data.trackingStartEpochMillis || chosen[1] != data.accumulatedUptimeMillis) {
            // This branch is also taken when the world's start was positive but more than a day
            // ahead, and so rejected.
            if (data.trackingStartEpochMillis > 0) {
                OnePointSevenMod.LOG.warn("Wiki uptime: the world data said start {} with {} ms online; "
                        + "restored start {} with {} ms from {}",
                        Long.valueOf(data.trackingStartEpochMillis),
                        Long.valueOf(data.accumulatedUptimeMillis),
                        Long.valueOf(chosen[0]), Long.valueOf(chosen[1]), BACKUP_FILE);
            } else if (backup != null && chosen[0] == backup[0]) {
                // The world data was lost: adopt the earlier measurement from the
                // backup rather than start again from now.
                OnePointSevenMod.LOG.warn(
                        "Wiki uptime: the world data was empty or unreadable; restored it from {}", BACKUP_FILE);
            } else {
                // Neither record was valid, so reconcile returned now with zero online.
                OnePointSevenMod.LOG.info("Wiki uptime: measuring from now on");
            }
            data.trackingStartEpochMillis = chosen[0];
            data.accumulatedUptimeMillis = chosen[1];
            data.func_76185_a();
        }

        // Take the log history from the backup when the world data lacks it and
        // the backup's history belongs to the same start.
        if (backup != null && data.historyUntilEpochMillis == 0
                && backup[4] == data.trackingStartEpochMillis) {
            data.historyStartEpochMillis = backup[2];
            data.historyDowntimeMillis = backup[3];
            data.historyUntilEpochMillis = backup[4];
            data.func_76185_a();
        }

        active = data;
        // Counting restarts from now, so time while the server was off is never added as online.
        lastAccountedNanos = System.nanoTime();

        // Written at once so the backup holds the chosen start before the first minute passes.
        writeBackup(data);

        // Read the logs from before the counter, unless that was already done
        // for this start.
        if (data.historyUntilEpochMillis != data.trackingStartEpochMillis) {
            // The server is non-null here, since a null server returned at the overworld check.
            // When the logs yield nothing, historyUntil stays unequal and the logs are read again
            // next session.
            computeHistoryLater(server.func_71209_f("logs"), data);
        }
    }

    /**
     * Which of the two records to keep, when they do not agree. A record is
     * valid when its start is positive and no more than a day in the future.
     *
     *  - Both valid, different starts: take the earlier start.
     *  - Both valid, same start: take the larger online time.
     *  - Only one valid: take it.
     *  - Neither: start now with nothing online.
     */
    static long[] reconcile(long[] world, long[] backup, long nowMillis) {
        // Example: with now N, a start of N + 2 h is valid and N + 25 h is not. A zero, as left by
        // missing or unparsable data, is never valid.
        boolean worldSaid = world != null && world[0] > 0 && world[0] <= nowMillis + DAY_MILLIS;
        boolean backupSaid = backup != null && backup[0] > 0 && backup[0] <= nowMillis + DAY_MILLIS;

        if (worldSaid && backupSaid) {
            // The earlier start wins even when its online time is smaller.
            if (backup[0] < world[0]) {
                return new long[] { backup[0], backup[1] };
            }
            // On the same start the larger online time wins, keeping whichever copy was advanced
            // further.
            if (backup[0] == world[0] && backup[1] > world[1]) {
                return new long[] { backup[0], backup[1] };
            }
            return new long[] { world[0], world[1] };
        }
        if (worldSaid) {
            return new long[] { world[0], world[1] };
        }
        if (backupSaid) {
            return new long[] { backup[0], backup[1] };
        }
        return new long[] { nowMillis, 0L };
    }

    /** Fold the elapsed time into the stored uptime once a minute, and refresh the backup. */
    public static void tick() {
        WikiStatsUptime data = active;
        if (data == null) {
            return;
        }

        long now = System.nanoTime();
        // Compared by subtraction, since nanoTime values are meaningful only as differences.
        // Checkpoints happen at most once per 60 s.
        if (now - lastAccountedNanos < CHECKPOINT_NANOS) {
            return;
        }

        accountThrough(data, now);
        writeBackup(data);
    }

    /** Account for whatever has accumulated and write the backup. */
    public static void endSession() {
        WikiStatsUptime data = active;
        if (data != null) {
            accountThrough(data, System.nanoTime());
            writeBackup(data);
        }
    }

    /**
     * The beginning, the online time and the observed time, taken in one
     * reading.
     */
    public static Snapshot capture() {
        WikiStatsUptime data = active;
        // With no session or no start yet, the snapshot is all zero and reports 0%.
        if (data == null || data.trackingStartEpochMillis <= 0) {
            long now = System.currentTimeMillis();
            return new Snapshot(now, 0L, 0L);
        }

        long online = data.accumulatedUptimeMillis;
        long now = System.nanoTime();
        // Time since the last checkpoint is counted here without folding it in, so capture never
        // changes the stored figure.
        long elapsedNanos = now - lastAccountedNanos;
        if (elapsedNanos > 0) {
            online = saturatedAdd(online, elapsedNanos / 1000000L);
        }

        // The observed span is at least the online time.
        long observed = Math.max(online,
                nonNegativeDifference(System.currentTimeMillis(), data.trackingStartEpochMillis));

        // Prepend the span reconstructed from the logs when it was computed for
        // this start.
        long start = data.trackingStartEpochMillis;
        long historyStart = data.historyStartEpochMillis;
        // Example: a history start 10 days before the start, with 1 day logged down, adds
        // 864,000,000 ms observed and 777,600,000 ms online to this session's figures.
        if (data.historyUntilEpochMillis == data.trackingStartEpochMillis
                && historyStart > 0 && historyStart < data.trackingStartEpochMillis) {
            long historyObservedMillis = data.trackingStartEpochMillis - historyStart;
            // The logged downtime counts only against the history span.
            long historyOnline = Math.max(0L,
                    historyObservedMillis - Math.max(0L, data.historyDowntimeMillis));
            return new Snapshot(historyStart, saturatedAdd(historyOnline, online),
                    saturatedAdd(historyObservedMillis, observed));
        }

        return new Snapshot(start, online, observed);
    }

    public static void resetSession() {
        active = null;
        lastAccountedNanos = 0L;
        backupFile = null;
    }

    private static void accountThrough(WikiStatsUptime data, long now) {
        long elapsedNanos = now - lastAccountedNanos;
        // A clock that did not advance only resynchronises, and nothing is added.
        if (elapsedNanos <= 0) {
            lastAccountedNanos = now;
            return;
        }

        // Example: 60,000,999,999 ns gives 60,000 ms. lastAccountedNanos moves by 60,000,000,000,
        // and the 999,999 ns left over count toward the next call.
        long elapsedMillis = elapsedNanos / 1000000L;
        // Advance only by whole milliseconds, so the sub-millisecond remainder
        // carries over to the next call.
        lastAccountedNanos += elapsedMillis * 1000000L;

        data.accumulatedUptimeMillis = saturatedAdd(data.accumulatedUptimeMillis, elapsedMillis);
        data.func_76185_a();
    }

    /** @return null when there is nothing readable, else (start, accumulated,
     *  history start, history downtime, history until). */
    static long[] readBackup(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        java.util.Properties p = new java.util.Properties();
        java.io.InputStream in = null;
        try {
            in = new java.io.FileInputStream(file);
            p.load(in);
            return new long[] {
                    longOf(p, START_KEY), longOf(p, UPTIME_KEY),
                    longOf(p, HISTORY_START_KEY), longOf(p, HISTORY_DOWN_KEY),
                    longOf(p, HISTORY_UNTIL_KEY) };
        } catch (java.io.IOException e) {
            OnePointSevenMod.LOG.warn("Wiki uptime: could not read {}", file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    private static long longOf(java.util.Properties p, String key) {
        try {
            // A missing, negative or unparsable value reads as 0. A start of 0 makes reconcile
            // reject the backup.
            return Math.max(0L, Long.parseLong(p.getProperty(key, "0").trim()));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Write to a temporary file and rename, so a failed write does not leave
     *  a truncated backup. */
    private static synchronized void writeBackup(WikiStatsUptime data) {
        // Both the server thread and the history thread call this, and both write the same .tmp
        // file, hence synchronized.
        File file = backupFile;
        // Nothing is written before beginSession sets the path, or while the start is unset.
        if (file == null || data == null || data.trackingStartEpochMillis <= 0) {
            return;
        }
        java.util.Properties p = new java.util.Properties();
        p.setProperty(START_KEY, Long.toString(data.trackingStartEpochMillis));
        p.setProperty(UPTIME_KEY, Long.toString(data.accumulatedUptimeMillis));
        p.setProperty(HISTORY_START_KEY, Long.toString(data.historyStartEpochMillis));
        p.setProperty(HISTORY_DOWN_KEY, Long.toString(data.historyDowntimeMillis));
        p.setProperty(HISTORY_UNTIL_KEY, Long.toString(data.historyUntilEpochMillis));

        // The temporary file sits in the target's directory, so the rename stays on one file
        // system.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        java.io.OutputStream out = null;
        try {
            out = new java.io.FileOutputStream(tmp);
            p.store(out, "BTB wiki uptime, a copy of data/" + DATA_NAME + ".dat");
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
            try {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException atomicUnsupported) {
                // When the atomic move fails, the file is still replaced, but not atomically.
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (java.io.IOException e) {
            OnePointSevenMod.LOG.warn("Wiki uptime: could not write {}", file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    private static void computeHistoryLater(final File logsDir, final WikiStatsUptime data) {
        // Captured before the thread starts, so the thread can later tell whether the start
        // changed.
        final long until = data.trackingStartEpochMillis;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long[] history = LogHistory.compute(logsDir, until, java.time.ZoneId.systemDefault());
                    if (history == null) {
                        OnePointSevenMod.LOG.info("Wiki uptime: no server logs before the counter in {}", logsDir);
                        return;
                    }
                    // Only apply it to the figure it was measured against.
                    if (active != data || data.trackingStartEpochMillis != until) {
                        return;
                    }
                    data.historyStartEpochMillis = history[0];
                    data.historyDowntimeMillis = history[1];
                    // This is set after the other two fields, because capture treats an until
                    // equal to the start as the sign that start and downtime belong to this start.
                    data.historyUntilEpochMillis = until;
                    data.func_76185_a();
                    writeBackup(data);
                    OnePointSevenMod.LOG.info(
                            "Wiki uptime: logs from {} add {} hours before the counter, {} of them down",
                            Long.valueOf(history[0]),
                            Long.valueOf((until - history[0]) / 3600000L),
                            Long.valueOf(history[1] / 3600000L));
                } catch (Throwable t) {
                    // Any failure ends here, including an impossible date in a file name or an
                    // out-of-range timestamp. The history then stays unset.
                    OnePointSevenMod.LOG.warn("Wiki uptime: could not read the server logs", t);
                }
            }
        }, "BTB uptime history");
        // A daemon thread, so an unfinished log read does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reconstructs the time before the counter from the rotated server logs:
     * the first server start, and the time spent between stops and the
     * following starts.
     */
    static final class LogHistory {

        /**
         * Only rotated, gzipped logs named like yyyy-MM-dd-N.log.gz match. An uncompressed log is
         * never read.
         */
        private static final Pattern FILE = Pattern
                .compile("(\\d{4})-(\\d{2})-(\\d{2})-(\\d+)\\.log\\.gz");
        /** The timestamp at the start of a log line. */
        private static final Pattern TIME = Pattern.compile("^\\[(\\d{2}):(\\d{2}):(\\d{2})\\]");

        private LogHistory() {
        }

        /** @return {historyStart, downtimeMillis}, or null when there is
         *  nothing before the counter to read. */
        static long[] compute(File logsDir, long until, java.time.ZoneId zone) throws java.io.IOException {
            // listFiles returns null when the path is not a readable directory.
            File[] all = logsDir == null ? null : logsDir.listFiles();
            if (all == null) {
                return null;
            }

            java.util.List<Object[]> files = new java.util.ArrayList<Object[]>();
            for (File f : all) {
                Matcher m = FILE.matcher(f.getName());
                if (m.matches()) {
                    files.add(new Object[] {
                            java.time.LocalDate.of(
                                    Integer.parseInt(m.group(1)),
                                    Integer.parseInt(m.group(2)),
                                    Integer.parseInt(m.group(3))),
                            Integer.valueOf(m.group(4)), f });
                }
            }
            // Sorted by date, then by numeric index, so 10 follows 9. listFiles gives no order.
            java.util.Collections.sort(files, new java.util.Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    int byDate = ((java.time.LocalDate) a[0]).compareTo((java.time.LocalDate) b[0]);
                    return byDate != 0 ? byDate
                            : ((Integer) a[1]).compareTo((Integer) b[1]);
                }
            });

            long firstStart = 0L;
            long downtime = 0L;
            // A value of -1 means no stop is pending.
            long stopped = -1L;
            boolean reachedCounter = false;

            for (Object[] entry : files) {
                // The files are in time order, so nothing after the counter start needs reading.
                if (reachedCounter) {
                    break;
                }
                java.time.LocalDate day = (java.time.LocalDate) entry[0];
                java.io.FileInputStream raw = new java.io.FileInputStream((File) entry[2]);
                java.io.BufferedReader in;
                try {
                    in = new java.io.BufferedReader(
                            new java.io.InputStreamReader(
                                    new java.util.zip.GZIPInputStream(raw),
                                    java.nio.charset.StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    raw.close();
                    throw e;
                }
                try {
                    long lastSeen = -1L;
                    int rolloverDays = 0;
                    String line;
                    while ((line = in.readLine()) != null) {
                        Matcher m = TIME.matcher(line);
                        // Lines without a leading [HH:mm:ss] stamp are skipped.
                        if (!m.find()) {
                            continue;
                        }
                        long second = Integer.parseInt(m.group(1)) * 3600L
                                + Integer.parseInt(m.group(2)) * 60L
                                + Integer.parseInt(m.group(3));
                        // A timestamp more than an hour before the previous one
                        // means the day rolled over within the file.
                        if (lastSeen >= 0 && second + rolloverDays * 86400L < lastSeen - 3600L) {
                            rolloverDays++;
                        }
                        // lastSeen includes the rollover days, so the next comparison is on the
                        // same running scale. After the step above, 00:00:05 is stored as 86405.
                        lastSeen = second + rolloverDays * 86400L;
                        long when = java.time.LocalDateTime
                                .of(day.plusDays(rolloverDays), java.time.LocalTime.ofSecondOfDay(second))
                                .atZone(zone).toInstant().toEpochMilli();
                        // The first line at or after the counter start ends the scan. Times are
                        // read in the given zone.
                        if (when >= until) {
                            reachedCounter = true;
                            break;
                        }

                        if (line.contains("Starting minecraft server version")) {
                            if (firstStart == 0) {
                                firstStart = when;
                            }
                            // The time between a stop and the next start is downtime.
                            if (stopped >= 0 && when > stopped) {
                                downtime += when - stopped;
                            }
                            // A start clears the pending stop. A stop with no later start is
                            // counted up to the counter at the end.
                            stopped = -1L;
                        } else if (line.contains("Stopping server") || line.contains("Stopping the server")) {
                            stopped = when;
                        }
                    }
                } finally {
                    in.close();
                }
            }

            // Still stopped when the counter began: down until then.
            if (firstStart > 0 && stopped >= 0 && until > stopped) {
                downtime += until - stopped;
            }
            // Without a start line before the counter, any downtime found is discarded too.
            return firstStart > 0 ? new long[] { firstStart, downtime } : null;
        }
    }

    /** Test hook for the log reconstruction. */
    public static long[] logHistoryForTest(File logsDir, long until) throws java.io.IOException {
        return LogHistory.compute(logsDir, until, java.time.ZoneId.systemDefault());
    }

    /** Test hooks for the persistence logic, independent of a running server. */
    public static long[] reconcileForTest(long[] world, long[] backup, long nowMillis) {
        return reconcile(world, backup, nowMillis);
    }

    public static long[] backupRoundTripForTest(File file, long start, long online,
            long historyStart, long historyDowntime, long historyUntil) {
        WikiStatsUptime data = new WikiStatsUptime("test");
        data.trackingStartEpochMillis = start;
        data.accumulatedUptimeMillis = online;
        data.historyStartEpochMillis = historyStart;
        data.historyDowntimeMillis = historyDowntime;
        data.historyUntilEpochMillis = historyUntil;
        File saved = backupFile;
        // The live path is swapped in only for this write, and it is restored even when the write
        // fails.
        backupFile = file;
        try {
            writeBackup(data);
        } finally {
            backupFile = saved;
        }
        return readBackup(file);
    }

    /** Adds a span to a non-negative total, clamping at Long.MAX_VALUE instead
     * of overflowing. */
    private static long saturatedAdd(long accumulated, long elapsedMillis) {
        if (elapsedMillis <= 0L) {
            return Math.max(0L, accumulated);
        }
        // This is checked before adding. For Long.MAX_VALUE - 5 plus 10 the sum would wrap
        // negative, so the cap applies.
        if (accumulated > Long.MAX_VALUE - elapsedMillis) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, accumulated) + elapsedMillis;
    }

    /** later - earlier, never negative, clamped at Long.MAX_VALUE on overflow. */
    private static long nonNegativeDifference(long later, long earlier) {
        if (later <= earlier) {
            return 0L;
        }
        long difference = later - earlier;
        // A negative result means the subtraction wrapped, as with a large positive later and a
        // large negative earlier.
        return difference < 0L ? Long.MAX_VALUE : difference;
    }

    @Override
    public void func_76184_a(NBTTagCompound tag) {
        // Negative values are read as zero.
        trackingStartEpochMillis = Math.max(0L, tag.func_74763_f(START_KEY));
        accumulatedUptimeMillis = Math.max(0L, tag.func_74763_f(UPTIME_KEY));
        historyStartEpochMillis = Math.max(0L, tag.func_74763_f(HISTORY_START_KEY));
        historyDowntimeMillis = Math.max(0L, tag.func_74763_f(HISTORY_DOWN_KEY));
        historyUntilEpochMillis = Math.max(0L, tag.func_74763_f(HISTORY_UNTIL_KEY));
    }

    @Override
    public void func_76187_b(NBTTagCompound tag) {
        tag.func_74772_a(START_KEY, trackingStartEpochMillis);
        tag.func_74772_a(UPTIME_KEY, accumulatedUptimeMillis);
        tag.func_74772_a(HISTORY_START_KEY, historyStartEpochMillis);
        tag.func_74772_a(HISTORY_DOWN_KEY, historyDowntimeMillis);
        tag.func_74772_a(HISTORY_UNTIL_KEY, historyUntilEpochMillis);
    }

    static final class Snapshot {
        private final long trackingStartEpochMillis;
        private final long onlineMillis;
        private final long observedMillis;

        private Snapshot(long trackingStartEpochMillis, long onlineMillis, long observedMillis) {
            this.trackingStartEpochMillis = trackingStartEpochMillis;
            // Online is capped at observed, so the percentage never exceeds 100.
            this.onlineMillis = Math.min(Math.max(0L, onlineMillis),
                    Math.max(0L, observedMillis));
            this.observedMillis = Math.max(0L, observedMillis);
        }

        long getTrackingStartEpochMillis() {
            return trackingStartEpochMillis;
        }

        double getPercentage() {
            if (observedMillis <= 0L) {
                // Nothing observed but some online time reads as 100%.
                return onlineMillis > 0L ? 100D : 0D;
            }
            // Example: 90,000 ms online over 100,000 ms observed gives 90.0.
            return Math.min(100D, onlineMillis * 100D / observedMillis);
        }
    }
}
