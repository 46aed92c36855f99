package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * Records player login/logout events in an in-memory ring and appends them
 * to a per-world text file.
 *
 * On-disk format: one entry per line, pipe-separated:
 *   <yyyy-MM-dd HH:mm:ss>|<ACTION>|<player-name>
 * Lines that don't parse via `LoginEntry.fromFileLine` are skipped; the
 * file is never rejected as a whole.
 *
 * File location: <world>/btb_loginlog.txt
 */
public final class LoginLogger {

    /** Cap both the in-memory ring and the disk file at this many entries. */
    private static final int MAX_MEMORY_ENTRIES = 1000;

    /**
     * Login/logout events must not block the calling thread on disk IO, so
     * file appends are decoupled behind a bounded queue and single writer
     * thread. When the bound is reached new lines are dropped and the
     * failure is surfaced instead of growing without limit.
     */
    private static final int MAX_PENDING_LINES = 2048;
    private static final int MAX_WRITE_BATCH = 256;
    /**
     * Each kind of warning is logged at most once per 30 seconds, with counts accumulated in
     * between.
     */
    private static final long QUEUE_WARNING_INTERVAL_MILLIS = 30_000L;
    private static final String LOG_FILENAME = "btb_loginlog.txt";
    /**
     * SimpleDateFormat is not thread-safe, and formatting runs on both event threads and the
     * writer-side callers, so each thread gets its own instance. It uses the default time zone, so
     * file timestamps are local time.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    private static final Object DISK_MONITOR = new Object();
    private static final ArrayDeque<PendingLine> PENDING_LINES = new ArrayDeque<>();
    /**
     * A single writer thread with a one-slot queue is enough because drainScheduled allows at most
     * one drain task to be pending or running. AbortPolicy makes a refused task throw
     * RejectedExecutionException, which ensureDrainScheduledLocked handles. The thread is a
     * daemon, so lines still queued at JVM exit are written only if flush is called first.
     */
    private static final ThreadPoolExecutor DISK_IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "mc17101-login-log-disk");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * All fields from here to lastDrainWarningMillis are guarded by DISK_MONITOR.
     */
    private static boolean drainScheduled;
    private static long nextSequence;
    private static long completedSequence;
    /**
     * Starting at 1 makes the very first line, sequence 1, part of the initial session.
     */
    private static long sessionStartSequence = 1L;
    private static boolean sessionWriteFailure;
    private static long droppedSinceWarning;
    private static long lastQueueWarningMillis;
    private static long rejectedDrainsSinceWarning;
    private static long lastDrainWarningMillis;

    public static final LoginLogger INSTANCE = new LoginLogger();

    /** In-memory session log — the most recent {@link #MAX_MEMORY_ENTRIES} entries. */
    private final List<LoginEntry> entries = new ArrayList<>();

    private LoginLogger() {}

    // -------------------------------------------------------------------------
    // Entry
    // -------------------------------------------------------------------------

    public static final class LoginEntry {
        public final String player;
        public final String action; // "LOGIN" or "LOGOUT"
        public final long   timestamp;

        public LoginEntry(String player, String action, long timestamp) {
            this.player    = player;
            this.action    = action;
            this.timestamp = timestamp;
        }

        /** Human-readable form with §-code colors and a §f player name. */
        public String format() {
            String time  = DATE_FORMAT.get().format(new Date(timestamp));
            // Any action other than "LOGIN" is rendered red.
            String color = action.equals("LOGIN") ? "\u00A7a" : "\u00A7c";
            return "\u00A77[" + time + "] " + color + action + " \u00A7f" + player;
        }

        /** File-format, plain text, pipe-separated. No §-codes. */
        public String toFileLine() {
            String timeStr = DATE_FORMAT.get().format(new Date(timestamp));
            return timeStr + "|" + action + "|" + player;
        }

        /** Inverse of {@link #toFileLine}; returns {@code null} on any parse error. */
        public static LoginEntry fromFileLine(String line) {
            // Parsed with limit=3 so any '|' left over stays in the player field.
            String[] parts = line.split("\\|", 3);
            if (parts.length != 3) return null;
            try {
                long ts;
                try {
                    // Both epoch millis and the formatted date are accepted. A bad date throws
                    // into the outer catch and yields null.
                    ts = Long.parseLong(parts[0]);
                } catch (NumberFormatException nfe) {
                    // Not epoch millis; parse it as a formatted date.
                    ts = DATE_FORMAT.get().parse(parts[0]).getTime();
                }
                return new LoginEntry(parts[2], parts[1], ts);
            } catch (Exception e) {
                return null;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Populates the in-memory ring from the persisted file; when the file
     * has more lines than the ring size, the file is also rewritten with
     * only the retained entries so the disk doesn't keep growing forever.
     */
    public synchronized void loadFromFile() {
        // The ring is cleared first, so a missing file or a read error leaves it empty rather than
        // holding entries from a previous world.
        synchronized (entries) {
            entries.clear();
        }
        File f = getLogFile();
        if (f == null || !f.exists()) return;

        ArrayDeque<LoginEntry> loaded = new ArrayDeque<>(MAX_MEMORY_ENTRIES);
        boolean overflowed = false;
        long lineNumber = 0L;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                lineNumber++;
                // Raw lines are counted, not parsed entries. A file of 1001 lines with 5
                // unparsable ones still triggers the rewrite, which drops the bad lines.
                if (lineNumber > MAX_MEMORY_ENTRIES) {
                    overflowed = true;
                }
                LoginEntry e = LoginEntry.fromFileLine(line.trim());
                if (e == null) continue;
                // Only the newest 1000 parsed entries are kept. With 1500 valid lines, the first
                // 500 are discarded.
                if (loaded.size() >= MAX_MEMORY_ENTRIES) {
                    loaded.removeFirst();
                }
                loaded.addLast(e);
            }
        } catch (IOException e) {
            OnePointSevenMod.LOG.error("LoginLogger failed to load log file", e);
            return;
        }

        List<LoginEntry> snapshot;
        synchronized (entries) {
            entries.addAll(loaded);
            snapshot = new ArrayList<>(entries);
        }
        OnePointSevenMod.LOG.info("LoginLogger loaded {} entries from log file.", snapshot.size());

        // Trim the on-disk file so unbounded growth never starts.
        if (overflowed) {
            rewriteFile(snapshot);
        }
    }

    private void addEntry(LoginEntry entry, String posInfo) {
        synchronized (entries) {
            entries.add(entry);
            while (entries.size() > MAX_MEMORY_ENTRIES) {
                entries.remove(0);
            }
        }

        appendToFile(entry);

        AdminLog.log(entry.action, entry.player + " at " + posInfo);
    }

    // -------------------------------------------------------------------------
    // File IO
    // -------------------------------------------------------------------------

    private void appendToFile(LoginEntry entry) {
        File f = getLogFile();
        // Without a server, the entry is kept in memory only.
        if (f == null) return;
        String line = entry.toFileLine();
        enqueue(f, line);
    }

    private void rewriteFile(List<LoginEntry> toWrite) {
        File f = getLogFile();
        if (f == null) return;
        // The temp file is placed in the same directory so the move can be an atomic rename.
        // Without atomic support, the move falls back to a plain replace.
        File temp = new File(f.getParentFile(), f.getName() + ".trim.tmp");
        try {
            try (Writer w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(temp, false), StandardCharsets.UTF_8))) {
                for (LoginEntry e : toWrite) {
                    w.write(e.toFileLine());
                    w.write(java.lang.System.lineSeparator());
                }
            }
            try {
                Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("LoginLogger failed to trim log file", e);
        } finally {
            // The temp file remains only if the write or the move failed.
            if (temp.isFile() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    private File getLogFile() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return null;
        File worldDir = server.func_130014_f_().func_72860_G().func_75765_b();
        return new File(worldDir, LOG_FILENAME);
    }

    // -------------------------------------------------------------------------
    // Queries — operate over the in-memory ring
    // -------------------------------------------------------------------------

    public List<LoginEntry> getByPlayer(String playerName, int count) {
        List<LoginEntry> result = new ArrayList<>();
        synchronized (entries) {
            // The scan goes newest first, and inserting at index 0 keeps the result oldest-first.
            // The name match ignores case, and a count of 0 gives an empty list.
            for (int i = entries.size() - 1; i >= 0 && result.size() < count; i--) {
                if (entries.get(i).player.equalsIgnoreCase(playerName)) {
                    result.add(0, entries.get(i));
                }
            }
        }
        return result;
    }

    public List<LoginEntry> getRecent(int count) {
        synchronized (entries) {
            // A count larger than the ring returns every entry, as a copy.
            int start = Math.max(0, entries.size() - count);
            return new ArrayList<>(entries.subList(start, entries.size()));
        }
    }

    /** Drop the in-memory ring and start a new write session. */
    public void resetSession() {
        synchronized (entries) {
            entries.clear();
        }
        synchronized (DISK_MONITOR) {
            // A reset begins a new session; write failures from a previous
            // session no longer count against flush results.
            sessionStartSequence = nextSequence + 1L;
            sessionWriteFailure = false;
        }
    }

    /**
     * Waits until every login-log append accepted before this call has been
     * executed by the single writer thread. Returns false when the deadline
     * expires or an append in the current session failed (so the caller
     * knows the file might not reflect recent events).
     */
    public static boolean flush(long timeoutMillis) {
        // A zero or negative timeout is raised to 1 ms, so the call still waits briefly rather
        // than failing immediately.
        long deadline = java.lang.System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        synchronized (DISK_MONITOR) {
            // Only lines accepted before this point are waited for. Dropped lines never get a
            // sequence number, so they are reported through sessionWriteFailure instead.
            long targetSequence = nextSequence;
            if (completedSequence >= targetSequence) {
                return !sessionWriteFailure;
            }
            // If scheduling is refused, nothing would ever advance completedSequence, so waiting
            // would only run out the deadline.
            if (!drainScheduled && !ensureDrainScheduledLocked()) {
                OnePointSevenMod.LOG.warn("Login-log writer rejected its flush drain job");
                return false;
            }
            while (completedSequence < targetSequence) {
                long remaining = deadline - java.lang.System.nanoTime();
                if (remaining <= 0L) {
                    OnePointSevenMod.LOG.warn("Timed out flushing the login log");
                    return false;
                }
                try {
                    // timedWait releases DISK_MONITOR so the writer can finish a batch. Each pass
                    // rechecks the deadline, so wakeups that leave the target unmet just wait
                    // again.
                    TimeUnit.NANOSECONDS.timedWait(DISK_MONITOR, remaining);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    OnePointSevenMod.LOG.warn("Interrupted while flushing the login log");
                    return false;
                }
            }
            return !sessionWriteFailure;
        }
    }

    private static void enqueue(File file, String line) {
        // Counts are captured under the lock and logged after releasing it, so logging never holds
        // the monitor the writer needs.
        long droppedToReport = 0L;
        long rejectedDrainsToReport = 0L;
        synchronized (DISK_MONITOR) {
            if (PENDING_LINES.size() >= MAX_PENDING_LINES) {
                // A dropped line marks the session failed even though no write was tried, so a
                // later flush reports that the file is incomplete.
                sessionWriteFailure = true;
                ++droppedSinceWarning;
                long now = java.lang.System.currentTimeMillis();
                if (now - lastQueueWarningMillis >= QUEUE_WARNING_INTERVAL_MILLIS) {
                    droppedToReport = droppedSinceWarning;
                    droppedSinceWarning = 0L;
                    lastQueueWarningMillis = now;
                }
            } else {
                // Pre-increment numbers lines from 1. Lines leave the deque in FIFO order, so
                // completedSequence only grows.
                PENDING_LINES.addLast(new PendingLine(++nextSequence, file, line));
            }
            // Retry even after a full-drop to prevent a lost wakeup if the
            // previous drain emptied the deque before this request arrived.
            if (!ensureDrainScheduledLocked()) {
                ++rejectedDrainsSinceWarning;
                long now = java.lang.System.currentTimeMillis();
                if (now - lastDrainWarningMillis >= QUEUE_WARNING_INTERVAL_MILLIS) {
                    rejectedDrainsToReport = rejectedDrainsSinceWarning;
                    rejectedDrainsSinceWarning = 0L;
                    lastDrainWarningMillis = now;
                }
            }
        }

        if (droppedToReport > 0L) {
            OnePointSevenMod.LOG.warn(
                    "Login-log disk queue is full ({} lines); dropped {} new entries since the previous warning",
                    MAX_PENDING_LINES, droppedToReport);
        }
        if (rejectedDrainsToReport > 0L) {
            OnePointSevenMod.LOG.warn(
                    "Login-log writer rejected {} drain attempts since the previous warning; entries remain bounded and pending",
                    rejectedDrainsToReport);
        }
    }

    /**
     * Starts a drain only if one is not already pending or running. The caller
     * owns the monitor so dropping under pressure cannot also lose the wakeup
     * needed to retry an append.
     */
    private static boolean ensureDrainScheduledLocked() {
        if (drainScheduled || PENDING_LINES.isEmpty()) return true;
        drainScheduled = true;
        try {
            DISK_IO.execute(LoginLogger::drainPendingLines);
            return true;
        } catch (RejectedExecutionException exception) {
            // Clearing the flag lets the next enqueue or flush try again. notifyAll wakes flush
            // waiters so they recheck.
            drainScheduled = false;
            DISK_MONITOR.notifyAll();
            return false;
        }
    }

    /**
     * Drains queued entries in bounded per-file batches until the queue is
     * empty, then reports any drops or rejected drains from the burst.
     */
    private static void drainPendingLines() {
        try {
            drainPendingLinesLoop();
        } finally {
            // These final reports cover the whole burst and reset the counters, so interval
            // warnings start fresh for the next burst.
            long droppedToReport;
            long rejectedDrainsToReport;
            synchronized (DISK_MONITOR) {
                droppedToReport = droppedSinceWarning;
                droppedSinceWarning = 0L;
                rejectedDrainsToReport = rejectedDrainsSinceWarning;
                rejectedDrainsSinceWarning = 0L;
            }
            if (droppedToReport > 0L) {
                OnePointSevenMod.LOG.warn(
                        "Login-log disk queue overflowed; dropped {} entries in total during the burst that just ended",
                        droppedToReport);
            }
            if (rejectedDrainsToReport > 0L) {
                OnePointSevenMod.LOG.warn(
                        "Login-log writer rejected {} drain attempts during the burst that just ended; entries stayed bounded and pending",
                        rejectedDrainsToReport);
            }
        }
    }

    private static void drainPendingLinesLoop() {
        while (true) {
            List<PendingLine> batch = new ArrayList<>(MAX_WRITE_BATCH);
            synchronized (DISK_MONITOR) {
                // drainScheduled is cleared under the same lock as the empty check, so a line
                // enqueued after this point finds no drain pending and schedules a new one; no
                // line can be left waiting without a writer.
                PendingLine first = PENDING_LINES.peekFirst();
                if (first == null) {
                    drainScheduled = false;
                    DISK_MONITOR.notifyAll();
                    return;
                }
                File target = first.file;
                // A batch is a contiguous run for a single file, capped at 256 lines. A world
                // change between lines splits batches, so each append opens only one file.
                while (batch.size() < MAX_WRITE_BATCH) {
                    PendingLine next = PENDING_LINES.peekFirst();
                    if (next == null || !target.equals(next.file)) {
                        break;
                    }
                    batch.add(PENDING_LINES.removeFirst());
                }
            }

            // Disk IO happens outside the lock, so enqueue and flush are not blocked while the
            // file is written.
            boolean succeeded = appendBatch(batch);
            synchronized (DISK_MONITOR) {
                // The batch is never empty here because the first line was present.
                // completedSequence advances even when the write failed, so flush waiters are not
                // stuck; the failure is carried by sessionWriteFailure instead.
                completedSequence = batch.get(batch.size() - 1).sequence;
                // A failed batch counts only if its last line belongs to the current session. For
                // example, after a reset with nextSequence 40, the session starts at 41, and a
                // failed batch ending at 40 leaves the flag clear.
                if (!succeeded && completedSequence >= sessionStartSequence) {
                    sessionWriteFailure = true;
                }
                DISK_MONITOR.notifyAll();
            }
        }
    }

    private static boolean appendBatch(List<PendingLine> batch) {
        File target = batch.get(0).file;
        try (Writer w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(target, true), StandardCharsets.UTF_8))) {
            for (PendingLine pending : batch) {
                w.write(pending.line);
                w.write(java.lang.System.lineSeparator());
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            OnePointSevenMod.LOG.error(
                    "LoginLogger failed to write {} log entries", batch.size(), exception);
            return false;
        }
    }

    private static final class PendingLine {
        private final long sequence;
        private final File file;
        private final String line;

        private PendingLine(long sequence, File file, String line) {
            this.sequence = sequence;
            this.file = file;
            this.line = line;
        }
    }

    // -------------------------------------------------------------------------
    // Event handlers — FML 1.7.10 style, server-side gated
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player == null) return;
        if (event.player.field_70170_p == null) return;
        if (event.player.field_70170_p.field_72995_K) return; // client-side no-op

        addEntry(
            new LoginEntry(event.player.func_70005_c_(), "LOGIN", java.lang.System.currentTimeMillis()),
            posInfo(event.player)
        );
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.player == null) return;
        if (event.player.field_70170_p == null) return;
        if (event.player.field_70170_p.field_72995_K) return;

        addEntry(
            new LoginEntry(event.player.func_70005_c_(), "LOGOUT", java.lang.System.currentTimeMillis()),
            posInfo(event.player)
        );
    }

    private static String posInfo(EntityPlayer player) {
        // Coordinates are floored before the cast, so -0.5 becomes -1 rather than 0.
        return (int) Math.floor(player.field_70165_t) + ", "
                + (int) Math.floor(player.field_70163_u) + ", "
                + (int) Math.floor(player.field_70161_v)
                + " (" + AdminLog.dimName(player.field_71093_bK) + ")";
    }
}
