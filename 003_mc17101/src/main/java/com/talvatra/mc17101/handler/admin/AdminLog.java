/*
 * Appends timestamped event lines to per-day text files and to a security file under a directory
 * derived from the running server, and reads recent lines back. log and logSecurity clean a
 * message, format it and enqueue it with a rising sequence number under DISK_MONITOR. A single
 * daemon executor thread drains the queue in same-file batches and writes them outside the lock.
 * flush waits on DISK_MONITOR until the completed sequence reaches the one current at the call,
 * and resetSession decides which write failures flush reports. Reads walk the day files by date,
 * bounded in days, bytes and lines, and pruneOldEntries deletes dated files past the age limit.
 */
package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

/**
 * Daily log of notable events, stored as plain text in the world folder.
 *
 * Each day's entries go in {@code btb_logs/btb_log_yyyy-MM-dd.txt}, one line
 * per event, formatted as {@code [yyyy-MM-dd HH:mm:ss] [CATEGORY] message}.
 * Files older than {@link #MAX_AGE_DAYS} days are deleted by
 * {@link #pruneOldEntries}. Lines are queued in memory and written to disk by
 * a single background thread.
 */
public final class AdminLog {

    private static final String LOG_DIR_NAME     = "btb_logs";
    private static final String LOG_PREFIX       = "btb_log_";
    private static final String SECURITY_LOG     = "btb_security_log.txt";
    private static final int    MAX_AGE_DAYS     = 100;
    /**
     * Queue cap; once it is reached, new lines are dropped instead of queued and the session is
     * marked as failed.
     */
    private static final int MAX_PENDING_LINES = 4096;
    /**
     * Most lines written per file open in one drain step.
     */
    private static final int MAX_WRITE_BATCH = 256;
    private static final int MAX_RECENT_READ_DAYS = 14;
    private static final int MAX_RECENT_READ_LINES = 50_000;
    /**
     * Byte budget of 8 MiB shared across all days read by readRecentDays, handed out to the newest
     * days first.
     */
    private static final long MAX_RECENT_READ_BYTES = 8L * 1024L * 1024L;
    /**
     * Overflow warnings and rejection warnings in enqueue are each limited to one per 30 seconds.
     */
    private static final long QUEUE_WARNING_INTERVAL_MILLIS = 30_000L;

    // SimpleDateFormat is not thread-safe and callers may be on different
    // threads; the ThreadLocals keep each thread's formatter separate.
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Guards the pending queue and every mutable static counter below; it is also the monitor that
     * flush waits on and the drain thread notifies.
     */
    private static final Object DISK_MONITOR = new Object();
    private static final ArrayDeque<PendingLine> PENDING_LINES =
            new ArrayDeque<PendingLine>();
    /**
     * One worker and a one-slot queue with AbortPolicy, so execute throws
     * RejectedExecutionException when the worker is busy and the slot is taken. The drainScheduled
     * flag keeps this class from submitting a second job while one is pending. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor DISK_IO =
            new ThreadPoolExecutor(1, 1, 0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    runnable -> {
                        Thread thread = new Thread(runnable,
                                "mc17101-admin-log-disk");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());
    /**
     * True from submitting a drain job until the drain loop finds the queue empty.
     */
    private static boolean drainScheduled;
    /**
     * Sequence of the last queued line; it is 0 while nothing has been queued, and dropped lines
     * take no number.
     */
    private static long nextSequence;
    /**
     * Sequence of the last line of the most recently finished batch, whether or not that batch's
     * write succeeded.
     */
    private static long completedSequence;
    /**
     * Lowest sequence whose failed write counts against the current session.
     */
    private static long sessionStartSequence = 1L;
    private static boolean sessionWriteFailure;
    /**
     * Drop and rejection counts not yet reported, each paired with the time of its last warning.
     */
    private static long droppedSinceWarning;
    private static long lastQueueWarningMillis;
    private static long rejectedDrainsSinceWarning;
    private static long lastDrainWarningMillis;

    private AdminLog() {}

    // -------------------------------------------------------------------------
    // Logging
    // -------------------------------------------------------------------------

    /**
     * Append a single line to the current day's log file.
     *
     * @param category short tag such as {@code "BOSS"}.
     * @param message  human-readable description of the event.
     */
    public static void log(String category, String message) {
        // One Date picks both the day file and the timestamp, so a line logged at midnight cannot
        // land in one day's file carrying the next day's time.
        Date now = new Date();
        File logFile = getLogFile(now);
        // Without a running server there is nowhere to write, and the event is silently discarded.
        if (logFile == null) return;

        message = stripControlCharacters(message);
        String line = "[" + TIMESTAMP_FORMAT.get().format(now) + "] [" + category + "] " + message;
        enqueue(logFile, line);
    }

    /** Append one line to the security log. */
    public static void logSecurity(String category, String message) {
        Date now = new Date();
        File file = securityLogFile();
        if (file == null) return;
        enqueue(file, "[" + TIMESTAMP_FORMAT.get().format(now) + "] [" + category + "] "
                + stripControlCharacters(message));
    }


    /** The security log file, or null when no world is running. */
    public static File securityLogFile() {
        File logDir = getLogDir();
        return logDir == null ? null : new File(logDir, SECURITY_LOG);
    }

    /** Replaces control characters, DEL and the section sign with spaces so
     *  that one entry always stays on one line. */
    private static String stripControlCharacters(String message) {
        // A null message is logged as empty text.
        if (message == null) return "";
        StringBuilder cleaned = null;
        for (int index = 0; index < message.length(); index++) {
            char ch = message.charAt(index);
            // Characters from space upward are kept, except DEL and the section sign; anything
            // else, including newline, tab and carriage return, becomes one space, so "a\nb" turns
            // into "a b".
            if (ch >= 0x20 && ch != 0x7F && ch != '\u00A7') {
                if (cleaned != null) cleaned.append(ch);
                continue;
            }
            // The builder is only created at the first character that needs replacing, seeded with
            // the clean prefix; a message with nothing to replace is returned as is, without
            // copying.
            if (cleaned == null) {
                cleaned = new StringBuilder(message.substring(0, index));
            }
            cleaned.append(' ');
        }
        return cleaned == null ? message : cleaned.toString();
    }

    // -------------------------------------------------------------------------
    // Maintenance
    // -------------------------------------------------------------------------

    /** Delete log files older than {@link #MAX_AGE_DAYS} days. */
    public static synchronized void pruneOldEntries() {
        File logDir = getLogDir();
        if (logDir == null || !logDir.exists()) return;

        // The long cast keeps the product from overflowing int: 100 days is 8,640,000,000 ms.
        long cutoffTime = System.currentTimeMillis() - (long) MAX_AGE_DAYS * 24 * 60 * 60 * 1000;
        int removedCount = 0;

        File[] files = logDir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (!file.getName().startsWith(LOG_PREFIX) || !file.getName().endsWith(".txt")) continue;

            String datePart = file.getName().replace(LOG_PREFIX, "").replace(".txt", "");
            try {
                // The date part parses to local midnight of that day, so a file goes once its day
                // began more than 100 days before now.
                Date fileDate = DATE_FORMAT.get().parse(datePart);
                if (fileDate.getTime() < cutoffTime && file.delete()) {
                    removedCount++;
                }
            } catch (Exception ignored) {
                // Skip files whose names do not parse as a date.
            }
        }

        if (removedCount > 0) {
            OnePointSevenMod.LOG.info("AdminLog deleted {} log files older than {} days",
                    removedCount, MAX_AGE_DAYS);
        }
    }

    /** Read the newest lines of the last few days, bounded in days, bytes
     *  and lines, oldest first. */
    public static List<String> readRecentDays(int days) {
        ArrayDeque<String> lines = new ArrayDeque<String>();
        File logDir = getLogDir();
        if (logDir == null || !logDir.exists()) return new ArrayList<String>();

        // Clamped to 0..14; zero or a negative count returns an empty list.
        int boundedDays = Math.max(0, Math.min(MAX_RECENT_READ_DAYS, days));
        if (boundedDays == 0) return new ArrayList<String>();
        List<LogSlice> slices = new ArrayList<LogSlice>(boundedDays);
        long remainingBytes = MAX_RECENT_READ_BYTES;
        Calendar cal = Calendar.getInstance();
        // Walks back from today, newest day first, so the newest days claim the byte budget, and
        // missing days cost nothing. Example: with today at 6 MiB and yesterday at 5 MiB, today is
        // read whole, yesterday only from offset 3 MiB for its last 2 MiB, and the loop stops with
        // no budget left.
        for (int offset = 0; offset < boundedDays && remainingBytes > 0; offset++) {
            File file = new File(logDir,
                    LOG_PREFIX + DATE_FORMAT.get().format(cal.getTime()) + ".txt");
            if (file.isFile()) {
                long fileBytes = Math.max(0L, file.length());
                long readableBytes = Math.min(fileBytes, remainingBytes);
                slices.add(new LogSlice(file, fileBytes - readableBytes,
                        readableBytes));
                remainingBytes -= readableBytes;
            }
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Slices were gathered newest first; reversing them makes the output oldest first.
        Collections.reverse(slices);
        for (LogSlice slice : slices) readSlice(slice, lines);
        // readSlice has already capped the deque at 50,000 lines by evicting the oldest.
        return new ArrayList<String>(lines);
    }

    /**
     * Return every line in one category over a bounded recent period, in the
     * order they were written, keeping at most the newest
     * {@link #MAX_RECENT_READ_LINES} lines. Files that cannot be read are
     * logged and skipped.
     *
     * @param category the {@code [CATEGORY]} tag to match.
     */
    public static List<String> readCategoryLines(String category, int days) {
        List<String> out = new ArrayList<String>();
        File logDir = getLogDir();
        if (logDir == null || !logDir.exists()) return out;
        // Matches the tag exactly as log writes it, right after the timestamp's closing bracket.
        String marker = "] [" + category + "] ";
        // Clamped to 0..MAX_AGE_DAYS; a count of zero or less reads no file.
        int boundedDays = Math.max(0, Math.min(MAX_AGE_DAYS, days));
        Calendar cal = Calendar.getInstance();
        // Starts at the oldest day and moves forward, so lines come out oldest first; with days 3,
        // the files read are those of two days ago, yesterday and today.
        cal.add(Calendar.DAY_OF_MONTH, -(boundedDays - 1));
        for (int d = 0; d < boundedDays; d++) {
            File file = new File(logDir,
                    LOG_PREFIX + DATE_FORMAT.get().format(cal.getTime()) + ".txt");
            // The calendar advances before the isFile check, so a missing day does not stall the
            // walk.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            if (!file.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.contains(marker)) continue;
                    // Once the list is full, the oldest kept line is removed, so the newest 50,000
                    // matches remain.
                    if (out.size() >= MAX_RECENT_READ_LINES) out.remove(0);
                    out.add(line);
                }
            } catch (IOException | RuntimeException exception) {
                OnePointSevenMod.LOG.warn("AdminLog could not read {}", file.getName(), exception);
            }
        }
        return out;
    }

    /** Read the lines of one byte range of a file, leaving out lines that the
     *  range cuts off at either end. */
    private static void readSlice(LogSlice slice, ArrayDeque<String> lines) {
        try (FileInputStream input = new FileInputStream(slice.file)) {
            boolean skipPartialFirstLine = false;
            // A range starting mid-file begins inside a line unless the byte just before it is a
            // newline; in that case the first fragment is discarded.
            if (slice.start > 0) {
                input.getChannel().position(slice.start - 1);
                skipPartialFirstLine = input.read() != '\n';
            }
            boolean dropPartialLastLine = false;
            // If the range's last byte is not a newline, its last line is incomplete, for example
            // still being written, and is removed after reading.
            if (slice.length > 0) {
                input.getChannel().position(slice.start + slice.length - 1);
                dropPartialLastLine = input.read() != '\n';
            }
            // Rewind to the range start, since the two probes moved the channel position.
            input.getChannel().position(slice.start);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new LimitedInputStream(input, slice.length), StandardCharsets.UTF_8))) {
                if (skipPartialFirstLine) reader.readLine();
                int addedFromSlice = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Same 50,000-line cap as readCategoryLines, evicting the oldest line.
                    if (lines.size() >= MAX_RECENT_READ_LINES) lines.removeFirst();
                    lines.addLast(line);
                    addedFromSlice++;
                }
                // The count check keeps this removal from deleting a line from an earlier slice
                // when this slice added none.
                if (dropPartialLastLine && addedFromSlice > 0) lines.removeLast();
            }
        } catch (IOException | RuntimeException exception) {
            OnePointSevenMod.LOG.warn("AdminLog could not read {}", slice.file.getName(), exception);
        }
    }

    // -------------------------------------------------------------------------
    // Writer lifecycle
    // -------------------------------------------------------------------------

    /**
     * Wait until every line queued so far has been written.
     *
     * @return false on timeout, interruption, a rejected drain job, or a write
     *         failure since the last {@link #resetSession}.
     */
    public static boolean flush(long timeoutMillis) {
        // The deadline is fixed before taking the lock, so time spent waiting for the monitor
        // counts against the timeout; timeouts under 1 ms become 1 ms.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        synchronized (DISK_MONITOR) {
            // Only lines queued before this point are awaited; lines queued during the wait do not
            // extend it.
            long targetSequence = nextSequence;
            if (completedSequence >= targetSequence) return !sessionWriteFailure;
            // Lines can be pending with no drain job after an earlier rejection, so one is
            // scheduled here, or the flush fails at once.
            if (!drainScheduled && !ensureDrainScheduledLocked()) {
                OnePointSevenMod.LOG.warn("Admin-log writer rejected its flush drain job");
                return false;
            }
            // The loop re-checks after every wake-up, because notifications also arrive for
            // batches short of the target and wake-ups can be spurious.
            while (completedSequence < targetSequence) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    OnePointSevenMod.LOG.warn("Timed out flushing the admin log");
                    return false;
                }
                try {
                    // timedWait releases DISK_MONITOR, which lets the drain thread update
                    // completedSequence and notify.
                    TimeUnit.NANOSECONDS.timedWait(DISK_MONITOR, remaining);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    OnePointSevenMod.LOG.warn("Interrupted while flushing the admin log");
                    return false;
                }
            }
            return !sessionWriteFailure;
        }
    }

    /** Start a new session: earlier write failures no longer count. */
    public static void resetSession() {
        synchronized (DISK_MONITOR) {
            // Lines queued from now on have sequences of at least this value, and a failed batch
            // whose last line is older is not counted. Example: with nextSequence 10, the start
            // becomes 11; a failed batch ending at 10 is ignored, while one ending at 12 sets the
            // failure.
            sessionStartSequence = nextSequence + 1;
            sessionWriteFailure = false;
        }
    }

    /**
     * Queues one line, or drops it when the queue is full, then makes sure a drain job is
     * scheduled. Warnings are emitted after leaving the lock, so this method does no logging I/O
     * while holding DISK_MONITOR.
     */
    private static void enqueue(File file, String line) {
        long droppedToReport = 0L;
        long rejectedDrainsToReport = 0L;
        synchronized (DISK_MONITOR) {
            if (PENDING_LINES.size() >= MAX_PENDING_LINES) {
                // A dropped line is a lost write, so the next flush reports failure.
                sessionWriteFailure = true;
                droppedSinceWarning++;
                long now = System.currentTimeMillis();
                if (now - lastQueueWarningMillis >= QUEUE_WARNING_INTERVAL_MILLIS) {
                    droppedToReport = droppedSinceWarning;
                    droppedSinceWarning = 0L;
                    lastQueueWarningMillis = now;
                }
            } else {
                PENDING_LINES.addLast(new PendingLine(++nextSequence, file, line));
            }
            // This runs even after a drop, so a full queue whose earlier job was rejected still
            // gets a drain.
            if (!ensureDrainScheduledLocked()) {
                rejectedDrainsSinceWarning++;
                long now = System.currentTimeMillis();
                if (now - lastDrainWarningMillis >= QUEUE_WARNING_INTERVAL_MILLIS) {
                    rejectedDrainsToReport = rejectedDrainsSinceWarning;
                    rejectedDrainsSinceWarning = 0L;
                    lastDrainWarningMillis = now;
                }
            }
        }
        if (droppedToReport > 0) {
            OnePointSevenMod.LOG.warn("Admin-log disk queue is full ({} lines); dropped {} new entries since the previous warning",
                    MAX_PENDING_LINES, droppedToReport);
        }
        if (rejectedDrainsToReport > 0) {
            OnePointSevenMod.LOG.warn("Admin-log writer rejected {} drain attempts since the previous warning; entries remain bounded and pending",
                    rejectedDrainsToReport);
        }
    }

    /** Must be called holding {@link #DISK_MONITOR}. Returns false only when
     *  the executor rejected a needed drain job. */
    private static boolean ensureDrainScheduledLocked() {
        // Nothing to do when a job is already pending or the queue is empty.
        if (drainScheduled || PENDING_LINES.isEmpty()) return true;
        drainScheduled = true;
        try {
            DISK_IO.execute(AdminLog::drainPendingLines);
            return true;
        } catch (RejectedExecutionException exception) {
            // Clearing the flag lets a later enqueue or flush try again; notifyAll wakes any
            // thread waiting on the monitor.
            drainScheduled = false;
            DISK_MONITOR.notifyAll();
            return false;
        }
    }

    /**
     * Runs on the executor thread. The finally block reports the drop and rejection counts that
     * rate limiting held back, once the queue has emptied or the loop threw, and then resets them.
     */
    private static void drainPendingLines() {
        try {
            drainPendingLinesLoop();
        } finally {
            long droppedToReport;
            long rejectedDrainsToReport;
            synchronized (DISK_MONITOR) {
                droppedToReport = droppedSinceWarning;
                droppedSinceWarning = 0L;
                rejectedDrainsToReport = rejectedDrainsSinceWarning;
                rejectedDrainsSinceWarning = 0L;
            }
            if (droppedToReport > 0) {
                OnePointSevenMod.LOG.warn("Admin-log disk queue overflowed; dropped {} entries in total during the burst that just ended",
                        droppedToReport);
            }
            if (rejectedDrainsToReport > 0) {
                OnePointSevenMod.LOG.warn("Admin-log writer rejected {} drain attempts during the burst that just ended; entries stayed bounded and pending",
                        rejectedDrainsToReport);
            }
        }
    }

    /** Writes queued lines in batches of consecutive lines for the same file
     *  until the queue is empty. */
    private static void drainPendingLinesLoop() {
        while (true) {
            // Example: a queue holding a day-file line, a day-file line, a security-file line and
            // a day-file line is written as three batches of two, one and one lines, in queue
            // order.
            List<PendingLine> batch = new ArrayList<PendingLine>(MAX_WRITE_BATCH);
            synchronized (DISK_MONITOR) {
                PendingLine first = PENDING_LINES.peekFirst();
                if (first == null) {
                    // The flag is cleared under the same lock enqueue uses, so any line added
                    // after this point schedules a new job.
                    drainScheduled = false;
                    DISK_MONITOR.notifyAll();
                    return;
                }
                File target = first.file;
                while (batch.size() < MAX_WRITE_BATCH) {
                    PendingLine next = PENDING_LINES.peekFirst();
                    if (next == null || !target.equals(next.file)) break;
                    batch.add(PENDING_LINES.removeFirst());
                }
            }
            // The write happens outside the lock, so callers of log are not blocked by disk I/O.
            boolean succeeded = appendBatch(batch);
            synchronized (DISK_MONITOR) {
                // The batch counts as complete even on failure; its lines are not retried, and
                // flush learns of the loss through sessionWriteFailure.
                completedSequence = batch.get(batch.size() - 1).sequence;
                if (!succeeded && completedSequence >= sessionStartSequence) {
                    sessionWriteFailure = true;
                }
                DISK_MONITOR.notifyAll();
            }
        }
    }

    private static boolean appendBatch(List<PendingLine> batch) {
        File target = batch.get(0).file;
        try {
            File parent = target.getParentFile();
            // The isDirectory check covers the directory being created by someone else between
            // exists and mkdirs.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Could not create log directory " + parent);
            }
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(target, true), StandardCharsets.UTF_8))) {
                for (PendingLine pending : batch) {
                    writer.write(pending.line);
                    // With either common separator the line ends in a newline byte, which
                    // readSlice uses to find whole lines.
                    writer.write(System.lineSeparator());
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            OnePointSevenMod.LOG.error("AdminLog failed to write {} log entries", batch.size(), exception);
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

    /**
     * Caps reads from a delegate stream at a byte count; readSlice uses it to stop at the end of a
     * slice.
     */
    private static final class LimitedInputStream extends InputStream {
        private final InputStream delegate;
        private long remaining;

        private LimitedInputStream(InputStream delegate, long remaining) {
            this.delegate = delegate;
            this.remaining = Math.max(0L, remaining);
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) return -1;
            int value = delegate.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) return -1;
            // The cast cannot overflow, because the minimum never exceeds the int length; with 10
            // bytes left, a 4096-byte request asks the delegate for 10.
            int boundedLength = (int) Math.min(length, remaining);
            int read = delegate.read(buffer, offset, boundedLength);
            if (read > 0) remaining -= read;
            return read;
        }

        @Override
        public void close() throws IOException {
            // Closing passes through, so closing the reader also closes the underlying file
            // stream.
            delegate.close();
        }

    }

    /**
     * A byte range within one day file, given as a start offset and a length, taken from the
     * file's tail.
     */
    private static final class LogSlice {
        private final File file;
        private final long start;
        private final long length;

        private LogSlice(File file, long start, long length) {
            this.file = file;
            this.start = start;
            this.length = length;
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    public static String dimName(int dim) {
        // Values outside -1..1 fall back to the raw number, so 7 gives "dim7".
        switch (dim) {
            case -1: return "Nether";
            case  0: return "Overworld";
            case  1: return "End";
            default: return "dim" + dim;
        }
    }

    private static File getTodayLogFile() {
        return getLogFile(new Date());
    }

    private static File getLogFile(Date moment) {
        File logDir = getLogDir();
        if (logDir == null) return null;

        String day = DATE_FORMAT.get().format(moment);
        return new File(logDir, LOG_PREFIX + day + ".txt");
    }

    /**
     * Returns null when there is no server instance, or when resolving the world directory throws
     * a RuntimeException.
     */
    private static File getLogDir() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) return null;

        try {
            File worldDir = server.func_130014_f_()
                    .func_72860_G().func_75765_b();
            return new File(worldDir, LOG_DIR_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
