/*
 * Keeps an append-only history on disk for one world at a time. Callers on the server thread put
 * rows, flag patches and control markers on one bounded queue, and a single writer thread drains
 * it in batches. The writer buffers the bytes for each file, appends them at that file's known
 * length, and later forces and closes the channels. Dictionary lines reach the same writer through
 * a separate unbounded queue. A flush places a latch in the queue, and the writer releases it only
 * after its batch is written and forced, so lookups on the query thread see everything queued
 * before them. For a clean shutdown, call beginSession, stopAccepting and endSession in that
 * order; resetSession drops a session without waiting.
 */
package com.talvatra.mc17101.history;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The per-world history log: one folder per UTC day, one append only
 * record file per dimension and 512 by 512 block region, and one
 * shared file per dimension for the compressed detail blobs the rows
 * refer to by offset.
 *
 * <p>Every write is queued and performed by a single writer thread, so
 * the server thread only ever builds a record and offers it to the
 * queue. Lookups run on a separate query thread and flush the writer
 * first. The writer forces its files on every flush, on stop and at a
 * fixed interval. Day folders older than the retention window are
 * pruned at start and then periodically.
 */
public final class HistoryStore {

    /** The folder created inside the world save. */
    public static final String FOLDER = "btb_history";

    /**
     * One bound covers records and control jobs alike, so a full queue can refuse a Flush,
     * FlagPatch, Prune or Stop as well as a record.
     */
    private static final int QUEUE_CAPACITY = 65_536;
    /**
     * Jobs taken per writer pass before the buffered bytes go to disk; because of the loop's
     * shape, one more job gets through, so a pass handles at most 4097.
     */
    private static final int BATCH_LIMIT = 4096;
    /**
     * Longest gap between forces when no flush or stop asks for one; it is checked once per writer
     * pass.
     */
    private static final long FORCE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * An entry unused this long is written, forced, closed and removed from the writer's map, so
     * its length is measured afresh if the file is opened again.
     */
    private static final long IDLE_CLOSE_NANOS = TimeUnit.SECONDS.toNanos(90);
    private static final long PRUNE_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(1);
    /**
     * Cap on open channels; opening one more first closes the least recently used other channel.
     */
    private static final int MAX_OPEN_FILES = 256;
    /**
     * Minimum gap between queue-full warnings, so a lasting overload logs once per 30 seconds with
     * a running count rather than once per lost record.
     */
    private static final long WARNING_INTERVAL_MILLIS = 30_000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, fixed to UTC so
     * day folders change at UTC midnight whatever the server's zone.
     */
    private static final ThreadLocal<SimpleDateFormat> DAY_FORMAT = ThreadLocal.withInitial(() -> {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(UTC);
        return format;
    });

    /** Largest serialised detail blob the store will write. */
    static final int MAX_BLOB_BYTES = 256 * 1024;

    /** NBT size budget when reading a detail blob back. */
    static final long MAX_BLOB_READ_BITS = 8L * 1024 * 1024;

    /**
     * Read from several threads without locking; volatile so a session set or cleared on one
     * thread is seen by the others.
     */
    private static volatile HistoryStore active;

    private final File directory;
    private final HistoryDictionary dictionary;
    /**
     * Holds rows, Flush latches, FlagPatch edits and the Stop, Prune and CloseFiles markers in one
     * FIFO order, which is why a Flush waits for everything offered before it.
     */
    private final ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Unbounded, unlike the job queue, so dictionary lines are never refused; the writer drains it
     * at the start of each pass and again in writePending.
     */
    private final ConcurrentLinkedQueue<DictionaryLine> lines = new ConcurrentLinkedQueue<>();
    private final Writer writer;
    private final ExecutorService queries;
    private final int retentionDays;

    /**
     * Cleared on shutdown, on reset or when the writer fails; after that, record and patchFlags
     * return without queueing anything.
     */
    private volatile boolean accepting = true;
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong recorded = new AtomicLong();
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong bytesWritten = new AtomicLong();
    private volatile long lastDropWarningMillis;
    /**
     * Counts only toward the next warning and is zeroed each time noteDrop logs.
     */
    private volatile long droppedSinceWarning;
    private volatile int prunedFolders;

    private HistoryStore(File directory, int retentionDays) {
        this.directory = directory;
        this.retentionDays = retentionDays;
        // The dictionary writes nothing itself: it hands each line to appendLine, which leaves it
        // for the writer thread.
        this.dictionary = new HistoryDictionary(directory, this::appendLine);
        this.writer = new Writer();
        // A single thread, so lookups and maintenance tasks run one after another in submission
        // order; it is a daemon, so it cannot keep the JVM alive.
        this.queries = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "mc17101-history-query");
            thread.setDaemon(true);
            return thread;
        });
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /** Null when the log is off. */
    public static HistoryStore active() {
        return active;
    }

    public static boolean isActive() {
        return active != null;
    }

    /**
     * Open the log for the world in the given folder, or keep it off.
     * Replaces any previous session.
     */
    public static void beginSession(File worldRoot) {
        // Any previous session is dropped first, so even when the log stays off, no old store
        // remains active.
        resetSession();
        if (!ModConfig.historyEnabled) {
            return;
        }
        if (worldRoot == null) {
            OnePointSevenMod.LOG.error("History: no world directory, so nothing is recorded this session");
            return;
        }
        File directory = new File(worldRoot, FOLDER);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            OnePointSevenMod.LOG.error("History: could not create {}", directory);
            return;
        }
        HistoryStore store = new HistoryStore(directory, ModConfig.historyRetentionDays);
        // Loaded before the writer starts and before the store becomes visible through active.
        store.dictionary.load();
        store.writer.start();
        // Queued so that old day folders are removed at startup; handling it resets
        // lastPruneNanos, so the next periodic prune comes an hour later.
        store.queue.offer(Prune.INSTANCE);
        // Published only once the dictionary is loaded and the writer is running; until then,
        // isActive reports false.
        active = store;
        OnePointSevenMod.LOG.info("History: recording to {} ({} players and sources, {} names known, {} days kept)",
                directory, store.dictionary.userCount(), store.dictionary.nameCount(), store.retentionDays);
    }

    /**
     * Stop accepting new records while keeping everything queued - the
     * first step of a shutdown. Pending recorder aggregates are flushed
     * before the queue closes.
     */
    public static void stopAccepting() {
        HistoryStore store = active;
        if (store == null) {
            return;
        }
        // Runs while accepting is still true, before the flag is cleared.
        HistoryRecorder.flushAggregates();
        store.accepting = false;
    }

    /**
     * Drain the queue, force the files and stop the writer - the second
     * step of a shutdown.
     */
    public static boolean endSession(long timeoutMillis) {
        HistoryStore store = active;
        if (store == null) {
            active = null;
            return true;
        }
        // Runs while active still points at this store, before the store is cleared and closed.
        HistoryRecorder.flushAggregates();
        active = null;
        return store.close(timeoutMillis);
    }

    /** Throw any session away without waiting for the writer - for starting or failure paths. */
    public static void resetSession() {
        HistoryStore store = active;
        active = null;
        // The recorder's per-session state is reset even when no store was open.
        HistoryRecorder.resetSession();
        if (store != null) {
            store.accepting = false;
            // Never blocks: with a full queue, the stop request stands in for Stop. Nothing here
            // waits for the writer to finish.
            if (!store.queue.offer(Stop.INSTANCE)) {
                store.stopRequested = true;
            }
            // Interrupts any running lookup and refuses later ones; query then answers those with
            // a closing failure on the caller's thread.
            store.queries.shutdownNow();
        }
    }

    private boolean close(long timeoutMillis) {
        accepting = false;
        boolean stopped = false;
        try {
            // Stop is offered with half the timeout; if the queue stays full the writer is asked
            // to stop instead, which it sees before its next poll and then makes its final write
            // and force.
            // The join then waits up to the full timeout, so with 10000 ms the call can take about
            // 15 s.
            if (!queue.offer(Stop.INSTANCE, Math.max(1, timeoutMillis / 2), TimeUnit.MILLISECONDS)) {
                stopRequested = true;
            }
            // Waits on the writer thread itself, which ends only after its finally block has
            // written, forced and closed its files.
            writer.join(Math.max(1, timeoutMillis));
            stopped = !writer.isAlive();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Shut down on every path, including a join that timed out or was interrupted.
        queries.shutdownNow();
        if (!stopped) {
            OnePointSevenMod.LOG.warn("History: the writer did not finish within the shutdown timeout");
        }
        return stopped;
    }

    // ------------------------------------------------------------------

    public HistoryDictionary dictionary() {
        return dictionary;
    }

    public File directory() {
        return directory;
    }

    public int retentionDays() {
        return retentionDays;
    }

    // ------------------------------------------------------------------
    // Recording - server thread in, writer thread out
    // ------------------------------------------------------------------

    /** Queue a record for writing. Never blocks; loss is counted, not fatal. */
    public void record(HistoryRecord record) {
        // Records with no action are ignored, and nothing is counted once accepting is false.
        if (!accepting || record.action == null) {
            return;
        }
        // Counted before the offer, so recorded includes rows that are then dropped; written grows
        // only when the writer turns a row into bytes.
        recorded.incrementAndGet();
        if (!queue.offer(record)) {
            noteDrop();
        }
    }

    private void appendLine(File file, String line) {
        lines.add(new DictionaryLine(file, line));
    }

    /** Replace one row's flags in its region file, queued like everything else. */
    public boolean patchFlags(HistoryRecord record, int flags) {
        // Needs a row with a known file and offset; the writer checks again that the row lies
        // inside the file before touching it.
        if (!accepting || record.file == null || record.offset < 0) {
            return false;
        }
        // The flags in memory change even if the queue is full and the method returns false.
        record.flags = flags;
        return queue.offer(new FlagPatch(record.file, record.offset, flags));
    }

    /**
     * Runs on whichever thread called record; the logged number covers every drop since the
     * previous message.
     */
    private void noteDrop() {
        dropped.incrementAndGet();
        droppedSinceWarning++;
        long now = System.currentTimeMillis();
        if (now - lastDropWarningMillis >= WARNING_INTERVAL_MILLIS) {
            lastDropWarningMillis = now;
            OnePointSevenMod.LOG.warn("History: the write queue is full ({} jobs); {} records dropped since the previous warning",
                    QUEUE_CAPACITY, droppedSinceWarning);
            droppedSinceWarning = 0;
        }
    }

    /** Wait for everything queued so far to reach the files. */
    public boolean flush(long timeoutMillis) {
        CountDownLatch latch = new CountDownLatch(1);
        // One deadline covers both the offer and the wait: with 3000 ms, if queueing takes 1000
        // ms, the latch gets about 2000 ms, and never less than 1 ns.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMillis));
        try {
            if (!queue.offer(new Flush(latch), Math.max(1, timeoutMillis), TimeUnit.MILLISECONDS)) {
                return false;
            }
            long remaining = deadline - System.nanoTime();
            // True once the writer has handled the Flush and forced its files, or once a stopping
            // writer releases the latch while emptying the queue; false on timeout.
            return latch.await(Math.max(1, remaining), TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Queries - tasks hop onto the query thread and report back
    // ------------------------------------------------------------------

    /**
     * Run a lookup off the server thread: flush the writer first, then
     * deliver one result on the server thread. Lookups run one at a time
     * on the query thread.
     */
    public void query(HistoryQuery query, QueryCallback callback) {
        try {
            // The lookup runs even if its 3 s flush timed out, since the flush result is not
            // checked.
            queries.execute(() -> {
                HistoryQuery.Result result;
                try {
                    flush(3_000L);
                    result = query.run(this);
                } catch (Throwable failure) {
                    OnePointSevenMod.LOG.error("History: a lookup failed", failure);
                    result = HistoryQuery.Result.failed(failure.toString());
                }
                HistoryQuery.Result delivered = result;
                // Any failure, including an Error, becomes a failed result, so the callback is
                // still scheduled back on the server thread.
                ServerThreadUtil.addScheduledTask(() -> callback.done(delivered));
            });
        } catch (RejectedExecutionException closed) {
            // Once the executor is shut down, the callback runs at once on the calling thread
            // rather than through the server's task queue.
            callback.done(HistoryQuery.Result.failed("the history is closing"));
        }
    }

    /** Run a maintenance task on the query thread, off the server thread. */
    public void async(Runnable task) {
        try {
            // Tasks submitted after shutdown are dropped without notice.
            queries.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    public interface QueryCallback {
        void done(HistoryQuery.Result result);
    }

    // ------------------------------------------------------------------
    // Day folders
    // ------------------------------------------------------------------

    /**
     * The UTC calendar day containing this moment, as yyyy-MM-dd.
     * Cached per thread, since consecutive calls usually fall in the
     * same day.
     */
    private static final ThreadLocal<Object[]> LAST_DAY = new ThreadLocal<>();

    public static String dayKey(long millis) {
        // Cache hit: the moment falls inside the cached day's half-open range, from its UTC
        // midnight up to but not including the next.
        Object[] last = LAST_DAY.get();
        if (last != null && millis >= (Long) last[0] && millis < (Long) last[1]) {
            return (String) last[2];
        }
        String key = DAY_FORMAT.get().format(new Date(millis));
        long start = dayStart(key);
        // Caches the day's bounds: a moment at 13:00 UTC gives a start at that day's 00:00 UTC and
        // an end 86 400 000 ms later, so every other moment that day returns the key without
        // formatting.
        LAST_DAY.set(new Object[]{start, start + TimeUnit.DAYS.toMillis(1), key});
        return key;
    }

    public static long dayStart(String key) {
        try {
            // Gives the day's first millisecond in UTC; -1 marks a name that does not parse, which
            // dayKeys and prune use to skip other folders.
            return DAY_FORMAT.get().parse(key).getTime();
        } catch (ParseException notADay) {
            return -1L;
        }
    }

    /** Arithmetic shift, so a block one below zero is still region -1. */
    public static int regionOf(int coordinate) {
        // For example, 511 gives 0, 512 gives 1, -512 gives -1 and -513 gives -2, so each region
        // covers exactly 512 consecutive coordinates.
        return coordinate >> 9; // 512x512 blocks per file
    }

    File dayDirectory(String day) {
        return new File(directory, day);
    }

    File dimensionDirectory(String day, int dimension) {
        return new File(dayDirectory(day), "DIM" + dimension);
    }

    File regionFile(String day, int dimension, int rx, int rz) {
        return new File(dimensionDirectory(day, dimension), "r." + rx + "." + rz + ".bin");
    }

    File blobFile(String day, int dimension) {
        return new File(dimensionDirectory(day, dimension), "blobs.bin");
    }

    /** The day folders on disk, oldest first. */
    List<String> dayKeys() {
        // Only folders whose names parse as days are kept; a history folder that cannot be listed
        // gives an empty list.
        List<String> days = new ArrayList<>();
        File[] folders = directory.listFiles();
        if (folders == null) {
            return days;
        }
        for (File folder : folders) {
            if (folder.isDirectory() && dayStart(folder.getName()) >= 0) {
                days.add(folder.getName());
            }
        }
        // yyyy-MM-dd names sort as text in date order, so the list comes out oldest first.
        Collections.sort(days);
        return days;
    }

    // ------------------------------------------------------------------
    // Detail blobs
    // ------------------------------------------------------------------

    /**
     * Read one compressed detail blob out of a dimension's shared blob
     * file, or null when it cannot be read.
     */
    static NBTTagCompound readBlob(File blobFile, int offset) {
        // The offset points at the blob's 4-byte length header, as the writer stores it; this
        // opens its own read-only channel, separate from the writer's.
        if (offset < 0 || !blobFile.isFile()) {
            return null;
        }
        try (FileChannel channel = FileChannel.open(blobFile.toPath(), StandardOpenOption.READ)) {
            long size = channel.size();
            // A full header must fit between the offset and the end of the file.
            if (offset + 4L > size) {
                return null;
            }
            ByteBuffer header = ByteBuffer.allocate(4);
            // Positional reads leave the channel position alone; if the loop ends short, getInt
            // below throws, and that is caught as unreadable.
            while (header.hasRemaining() && channel.read(header, offset + header.position()) > 0) {
                // read fully
            }
            header.flip();
            // Big-endian, the ByteBuffer default, which matches the header the writer puts down.
            int length = header.getInt();
            // Rejects empty lengths, oversized lengths and lengths that run past the file; the
            // ceiling is MAX_BLOB_BYTES plus another 256 KiB, 512 KiB in all. For example, offset
            // 100 with length 200 needs a file of at least 304 bytes.
            if (length <= 0 || length > MAX_BLOB_BYTES + 256 * 1024 || offset + 4L + length > size) {
                return null;
            }
            ByteBuffer data = ByteBuffer.allocate(length);
            while (data.hasRemaining() && channel.read(data, offset + 4L + data.position()) > 0) {
                // read fully
            }
            if (data.hasRemaining()) {
                return null;
            }
            // The size tracker caps how much NBT the parse may build, and any runtime failure
            // while parsing also gives null.
            return CompressedStreamTools.func_152457_a(data.array(), new NBTSizeTracker(MAX_BLOB_READ_BITS));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Counters and maintenance
    // ------------------------------------------------------------------

    public static final class Status {
        public final long recorded;
        public final long written;
        public final long dropped;
        public final int queued;
        public final int openFiles;
        public final long bytesWritten;
        public final int prunedFolders;
        public final int users;
        public final int names;

        Status(long recorded, long written, long dropped, int queued, int openFiles, long bytesWritten, int prunedFolders, int users, int names) {
            this.recorded = recorded;
            this.written = written;
            this.dropped = dropped;
            this.queued = queued;
            this.openFiles = openFiles;
            this.bytesWritten = bytesWritten;
            this.prunedFolders = prunedFolders;
            this.users = users;
            this.names = names;
        }
    }

    /**
     * Each counter is read on its own, so while the writer runs the fields need not agree with one
     * another.
     */
    public Status status() {
        return new Status(recorded.get(), written.get(), dropped.get(), queue.size(), writer.openCount(),
                bytesWritten.get(), prunedFolders, dictionary.userCount(), dictionary.nameCount());
    }

    /** Bytes on disk under the history folder. */
    public long diskBytes() {
        return sizeOf(directory);
    }

    /**
     * Walks the tree recursively and counts only regular files; a folder that cannot be listed
     * counts as zero.
     */
    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            total += sizeOf(child);
        }
        return total;
    }

    /** Records dropped because the queue was full. */
    public long droppedCount() {
        return dropped.get();
    }

    /** Test hook: hold the writer so the queue can be filled behind it. */
    public void pauseWriterForTest(boolean paused) {
        // While set, the writer sleeps in 20 ms steps and takes no jobs, though a stop request
        // still ends it.
        writerPaused = paused;
    }

    public boolean pruneNow(long timeoutMillis) {
        // Prune goes in ahead of the Flush, so a true result means the prune has run; if the queue
        // was full, the Prune is lost and only the flush is tried.
        queue.offer(Prune.INSTANCE);
        return flush(timeoutMillis);
    }

    /** Close every open file (writing pending data first). */
    public boolean closeFilesNow(long timeoutMillis) {
        // As in pruneNow, the writer writes, forces and closes every file before it reaches the
        // Flush.
        queue.offer(CloseFiles.INSTANCE);
        return flush(timeoutMillis);
    }

    /**
     * Read by the writer on every pass; set only through pauseWriterForTest.
     */
    private volatile boolean writerPaused;

    /** Set by close() and resetSession() when Stop cannot be queued; the writer ends before its next poll. */
    private volatile boolean stopRequested;

    // ------------------------------------------------------------------
    // The writer thread - the only thing that touches the channels
    // ------------------------------------------------------------------

    private static final class DictionaryLine {
        /**
         * One dictionary line and the file it belongs to, carried from the dictionary's callback
         * to the writer.
         */
        final File file;
        final String line;

        DictionaryLine(File file, String line) {
            this.file = file;
            this.line = line;
        }
    }

    private static final class Flush {
        /**
         * Counted down by the writer after the pass that handled it has forced its files.
         */
        final CountDownLatch latch;

        Flush(CountDownLatch latch) {
            this.latch = latch;
        }
    }

    private static final class FlagPatch {
        /**
         * The target region file and the row's byte offset within it; only the low eight bits of
         * flags reach the file.
         */
        final File file;
        final int offset;
        final int flags;

        FlagPatch(File file, int offset, int flags) {
            this.file = file;
            this.offset = offset;
            this.flags = flags;
        }
    }

    /**
     * Compared by identity; once Stop is seen, jobs queued after it are not handled.
     */
    private enum Stop {
        INSTANCE
    }

    /**
     * Asks the writer to prune now and restart the hourly prune timer.
     */
    private enum Prune {
        INSTANCE
    }

    /**
     * Asks the writer to write, force and close every tracked file.
     */
    private enum CloseFiles {
        INSTANCE
    }

    /**
     * The writer's state for one file: bytes waiting to be appended, the channel while it is open,
     * and the length the next append starts at.
     */
    private static final class Tracked {
        final File file;
        /**
         * The size of one whole row; on first open, the file's length is cut down to a multiple of
         * this, and 1 means it is never cut.
         */
        final int unit;
        /**
         * Filled on the writer thread during a pass and emptied by writeFile.
         */
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        FileChannel channel;
        /**
         * The bytes on disk that the writer counts on; appends and blob offsets start here rather
         * than at the channel position.
         */
        long length;
        /**
         * Set on first open, so reopening the same entry keeps its length instead of measuring and
         * cutting again.
         */
        boolean lengthKnown;
        long lastUseNanos;
        /**
         * Set by any write to the channel and cleared by forceFile, so a force touches only files
         * written since the last one.
         */
        boolean dirty;

        Tracked(File file, int unit) {
            this.file = file;
            this.unit = unit;
        }
    }

    /**
     * The one thread that appends, patches, forces, closes and deletes history files; its maps are
     * used only from this thread.
     */
    private final class Writer extends Thread {

        /**
         * Access-ordered: each get or put moves an entry to the end, so iteration starts at the
         * least recently used file, which closeLeastRecentlyUsed relies on.
         */
        private final Map<String, Tracked> tracked = new LinkedHashMap<>(64, 0.75f, true);
        /**
         * Dictionary lines grouped by target file, in arrival order for each file, until
         * writePending joins them into one append.
         */
        private final Map<File, List<String>> pendingLines = new HashMap<>();
        private long lastForceNanos = System.nanoTime();
        /**
         * Starts at zero; the Prune that beginSession queues resets it, so the periodic check
         * counts from startup.
         */
        private long lastPruneNanos;
        /**
         * Changed only on the writer thread; volatile so that status can read it from other
         * threads.
         */
        private volatile int openCount;

        Writer() {
            super("mc17101-history-writer");
            setDaemon(true);
        }

        int openCount() {
            return openCount;
        }

        @Override
        public void run() {
            // Each pass waits for a job, handles a batch, appends the buffered bytes, then forces,
            // releases flush latches, closes idle files and prunes when due; the loop ends on
            // Stop, a stop request, an interrupt or an error.
            boolean stop = false;
            try {
                while (!stop && !stopRequested) {
                    Object job;
                    try {
                        // While paused, nothing is polled, so the queue fills up behind the
                        // writer.
                        if (writerPaused) {
                            Thread.sleep(20);
                            continue;
                        }
                        // The 500 ms timeout keeps the loop turning while idle, so timed forces,
                        // idle closes, pruning and dictionary lines still get done.
                        job = queue.poll(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interrupted) {
                        break;
                    }
                    List<Flush> flushes = new ArrayList<>();
                    // Lines move into pendingLines here, before the jobs are handled, and again in
                    // writePending.
                    drainLines();
                    // The update step polls the next job before the limit is tested, so when a
                    // batch ends on the limit, that polled job is still in hand and is handled
                    // just below instead of being lost.
                    for (int handled = 0; job != null && handled < BATCH_LIMIT; handled++, job = queue.poll()) {
                        if (job == Stop.INSTANCE) {
                            stop = true;
                            break;
                        }
                        handle(job, flushes);
                    }
                    // Covers the break above as well.
                    if (job == Stop.INSTANCE) {
                        stop = true;
                    } else if (job != null) {
                        handle(job, flushes);
                    }
                    // Every buffered byte is appended before the force, so the force covers this
                    // pass's rows.
                    writePending();
                    long now = System.nanoTime();
                    // A pass that saw a Flush, the final pass, or five seconds since the last
                    // force: any of these forces the dirty files.
                    if (!flushes.isEmpty() || stop || now - lastForceNanos >= FORCE_INTERVAL_NANOS) {
                        force();
                        lastForceNanos = now;
                    }
                    // Released only after the force, so a flush waiter returns only once its rows
                    // have been forced.
                    for (Flush flush : flushes) {
                        flush.latch.countDown();
                    }
                    // Uses the time read before the force, so files used in this pass do not count
                    // as idle.
                    closeIdle(now);
                    if (now - lastPruneNanos >= PRUNE_INTERVAL_NANOS) {
                        prune();
                        lastPruneNanos = now;
                    }
                }
            } catch (Throwable failure) {
                // On any error, the store stops accepting, so later calls to record return at once
                // rather than filling a queue that nobody drains.
                OnePointSevenMod.LOG.error("History: the writer stopped on an error; nothing more is recorded", failure);
                accepting = false;
            } finally {
                try {
                    // Runs on every exit path: Stop, a stop request, an interrupt or an error.
                    writePending();
                    force();
                } catch (Throwable ignored) {
                    // Already on the way down; a partial tail is cut back on the next open.
                }
                closeAll();
                Object job;
                // Remaining jobs are thrown away, but each Flush latch is released so its waiter
                // does not block until its timeout.
                while ((job = queue.poll()) != null) {
                    if (job instanceof Flush) {
                        ((Flush) job).latch.countDown();
                    }
                }
            }
        }

        /**
         * Moves every queued dictionary line into pendingLines, keeping the order for each file.
         */
        private void drainLines() {
            DictionaryLine line;
            while ((line = lines.poll()) != null) {
                List<String> text = pendingLines.get(line.file);
                if (text == null) {
                    text = new ArrayList<>();
                    pendingLines.put(line.file, text);
                }
                text.add(line.line);
            }
        }

        /**
         * Dispatches on the job's type; Stop never arrives here, since run checks for it first.
         */
        private void handle(Object job, List<Flush> flushes) {
            if (job instanceof HistoryRecord) {
                write((HistoryRecord) job);
            } else if (job instanceof Flush) {
                flushes.add((Flush) job);
            } else if (job instanceof FlagPatch) {
                patch((FlagPatch) job);
            } else if (job == Prune.INSTANCE) {
                prune();
                lastPruneNanos = System.nanoTime();
            } else if (job == CloseFiles.INSTANCE) {
                // Buffered bytes are appended and forced before the channels close; closeAll also
                // empties the map and resets the open count.
                writePending();
                force();
                closeAll();
            }
        }

        // ---- records ------------------------------------------------

        private void write(HistoryRecord record) {
            // The day comes from the record's own time, so a row written after midnight still
            // lands in the folder of the UTC day it happened.
            String day = dayKey(record.time);
            if (record.blob != null) {
                // The blob is handled before the row, because blobOffset and FLAG_HAS_BLOB must be
                // set before record.write copies them into the buffer.
                byte[] bytes = serialise(record.blob);
                // Cleared once serialised, so the record no longer holds the compound.
                record.blob = null;
                if (bytes != null) {
                    // Unit 1: blob files are never cut back on open, since blobs have no fixed
                    // size.
                    Tracked blobs = tracked(blobFile(day, record.dimension), 1);
                    // Offsets are stored as int, so a blob is added only if its header and bytes
                    // end at or below Integer.MAX_VALUE. Otherwise, or if the file cannot be
                    // opened, the row is written without a blob and FLAG_HAS_BLOB stays clear.
                    if (ensureOpen(blobs) && blobs.length + blobs.pending.size() + 4L + bytes.length <= Integer.MAX_VALUE) {
                        // The blob goes after everything on disk and everything already buffered:
                        // a 1000-byte file with 40 bytes pending gives offset 1040, where its
                        // 4-byte length header starts.
                        record.blobOffset = (int) (blobs.length + blobs.pending.size());
                        record.flags |= HistoryRecord.FLAG_HAS_BLOB;
                        ByteBuffer header = ByteBuffer.allocate(4);
                        header.putInt(bytes.length);
                        blobs.pending.write(header.array(), 0, 4);
                        blobs.pending.write(bytes, 0, bytes.length);
                    }
                }
            }
            // The region comes from the block position: x = -1, z = 600 goes to r.-1.1.bin in the
            // day's DIM folder.
            Tracked region = tracked(regionFile(day, record.dimension, regionOf(record.x), regionOf(record.z)),
                    HistoryRecord.SIZE);
            ByteBuffer buffer = ByteBuffer.allocate(HistoryRecord.SIZE);
            record.write(buffer);
            region.pending.write(buffer.array(), 0, HistoryRecord.SIZE);
            written.incrementAndGet();
        }

        /**
         * Writes straight to the channel, not through pending; the file must already exist on
         * disk.
         */
        private void patch(FlagPatch job) {
            if (!job.file.isFile()) {
                return;
            }
            Tracked entry = tracked(job.file, HistoryRecord.SIZE);
            // The whole row must lie inside the length already appended; otherwise the patch is
            // skipped.
            if (!ensureOpen(entry) || job.offset < 0 || job.offset + HistoryRecord.SIZE > entry.length) {
                return;
            }
            try {
                // Overwrites the single flag byte inside the row in place, so the append point
                // does not move.
                entry.channel.write(ByteBuffer.wrap(new byte[]{(byte) job.flags}), job.offset + (long) HistoryRecord.FLAGS_OFFSET);
                entry.dirty = true;
            } catch (IOException failure) {
                OnePointSevenMod.LOG.error("History: could not mark a record in {}: {}", entry.file, failure.toString());
            }
        }

        /**
         * Returns the serialised bytes, a small note when they exceed MAX_BLOB_BYTES, or null on
         * failure, in which case the row is written without a blob.
         */
        private byte[] serialise(NBTTagCompound blob) {
            try {
                byte[] bytes = CompressedStreamTools.func_74798_a(blob);
                if (bytes.length <= MAX_BLOB_BYTES) {
                    return bytes;
                }
                // An oversized blob is replaced by a note with TooBig set and the original size: a
                // 300 000-byte blob becomes a note whose Bytes is 300000.
                NBTTagCompound note = new NBTTagCompound();
                note.func_74757_a("TooBig", true);
                note.func_74768_a("Bytes", bytes.length);
                return CompressedStreamTools.func_74798_a(note);
            } catch (IOException | RuntimeException failure) {
                OnePointSevenMod.LOG.warn("History: could not serialise a detail blob: {}", failure.toString());
                return null;
            }
        }

        // ---- file channels ------------------------------------------

        private Tracked tracked(File file, int unit) {
            // Keyed by path string; the lookup counts as a use, moving the entry to the end of the
            // access order and refreshing its idle clock.
            String key = file.getPath();
            Tracked entry = tracked.get(key);
            if (entry == null) {
                entry = new Tracked(file, unit);
                tracked.put(key, entry);
            }
            entry.lastUseNanos = System.nanoTime();
            return entry;
        }

        /**
         * Opens a file on its first append or patch, creating any missing parent folders and
         * closing another channel once the cap is reached.
         */
        private boolean ensureOpen(Tracked entry) {
            if (entry.channel != null) {
                return true;
            }
            try {
                File parent = entry.file.getParentFile();
                // The second isDirectory check accepts a folder that appeared between the first
                // check and mkdirs.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("could not create " + parent);
                }
                // Counts open channels, not tracked entries, so the map can hold more entries than
                // the cap.
                if (openCount >= MAX_OPEN_FILES) {
                    closeLeastRecentlyUsed(entry);
                }
                entry.channel = FileChannel.open(entry.file.toPath(),
                        StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                openCount++;
                // Measured once per entry: a file that ends partway through a row, say two rows
                // plus 3 bytes, is cut back to the two full rows before anything is appended.
                if (!entry.lengthKnown) {
                    long length = entry.channel.size();
                    if (entry.unit > 1 && length % entry.unit != 0) {
                        long cut = length - (length % entry.unit);
                        OnePointSevenMod.LOG.warn("History: {} ends mid-record; cutting it to {} bytes", entry.file, cut);
                        entry.channel.truncate(cut);
                        length = cut;
                    }
                    entry.length = length;
                    entry.lengthKnown = true;
                }
                return true;
            } catch (IOException | RuntimeException failure) {
                OnePointSevenMod.LOG.error("History: could not open {}: {}", entry.file, failure.toString());
                return false;
            }
        }

        /**
         * Takes the first open channel in access order other than the one being opened, appends
         * its buffered bytes and closes it; the entry stays tracked with its length, so it reopens
         * without being measured again.
         */
        private void closeLeastRecentlyUsed(Tracked except) {
            for (Tracked candidate : tracked.values()) {
                if (candidate != except && candidate.channel != null) {
                    writeFile(candidate);
                    closeChannel(candidate);
                    return;
                }
            }
        }

        /**
         * Joins each file's pending dictionary lines into one UTF-8 buffer, ending each line with
         * a newline, then appends the buffered bytes of every tracked file.
         */
        private void writePending() {
            drainLines();
            if (!pendingLines.isEmpty()) {
                for (Map.Entry<File, List<String>> entry : pendingLines.entrySet()) {
                    StringBuilder text = new StringBuilder();
                    for (String line : entry.getValue()) {
                        text.append(line).append('\n');
                    }
                    byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                    Tracked file = tracked(entry.getKey(), 1);
                    file.pending.write(bytes, 0, bytes.length);
                }
                pendingLines.clear();
            }
            for (Tracked entry : new ArrayList<>(tracked.values())) {
                writeFile(entry);
            }
        }

        /**
         * Appends at the tracked length with positional writes, looping until the buffer is empty;
         * it does nothing when nothing is buffered or the file will not open.
         */
        private void writeFile(Tracked entry) {
            if (entry.pending.size() == 0 || !ensureOpen(entry)) {
                return;
            }
            byte[] bytes = entry.pending.toByteArray();
            entry.pending.reset();
            try {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // Starts from the length the writer knows, not the channel position, so positional
                // patches cannot move the append point.
                long position = entry.length;
                while (buffer.hasRemaining()) {
                    position += entry.channel.write(buffer, position);
                }
                // Moved forward only after the whole buffer is out, which keeps blob offsets
                // handed out earlier equal to where those bytes landed.
                entry.length = position;
                entry.dirty = true;
                bytesWritten.addAndGet(bytes.length);
            } catch (IOException failure) {
                OnePointSevenMod.LOG.error("History: write to {} failed: {}", entry.file, failure.toString());
            }
        }

        /**
         * Tries every tracked entry; forceFile skips closed or clean ones.
         */
        private void force() {
            for (Tracked entry : tracked.values()) {
                forceFile(entry);
            }
        }

        private void forceFile(Tracked entry) {
            if (!entry.dirty || entry.channel == null) {
                return;
            }
            try {
                // false asks only for the file's content, not its metadata, to reach the storage
                // device.
                entry.channel.force(false);
            } catch (IOException failure) {
                OnePointSevenMod.LOG.warn("History: could not force {}: {}", entry.file, failure.toString());
            }
            entry.dirty = false;
        }

        /**
         * Close errors are ignored; the channel is dropped and the open count lowered either way,
         * while the entry keeps its length and buffer.
         */
        private void closeChannel(Tracked entry) {
            if (entry.channel == null) {
                return;
            }
            try {
                entry.channel.close();
            } catch (IOException ignored) {
            }
            entry.channel = null;
            openCount--;
        }

        /**
         * Walks the map in access order, least recently used first; removal goes through the
         * iterator so the map can shrink during the walk.
         */
        private void closeIdle(long now) {
            Iterator<Map.Entry<String, Tracked>> iterator = tracked.entrySet().iterator();
            while (iterator.hasNext()) {
                Tracked entry = iterator.next().getValue();
                if (now - entry.lastUseNanos < IDLE_CLOSE_NANOS) {
                    continue;
                }
                writeFile(entry);
                forceFile(entry);
                closeChannel(entry);
                iterator.remove();
            }
        }

        /**
         * Appends, forces and closes each entry before emptying the map; openCount is zeroed to
         * match the empty map.
         */
        private void closeAll() {
            for (Tracked entry : new ArrayList<>(tracked.values())) {
                writeFile(entry);
                forceFile(entry);
                closeChannel(entry);
            }
            tracked.clear();
            openCount = 0;
        }

        // ---- retention ----------------------------------------------

        private void prune() {
            // The cutoff is today's UTC midnight minus the retention days, and a folder starting
            // before it is removed. With 7 days kept, the folder from seven days ago starts
            // exactly at the cutoff and stays, while the one from eight days ago goes, so today
            // and the seven days before survive.
            long cutoff = dayStart(dayKey(System.currentTimeMillis())) - TimeUnit.DAYS.toMillis(retentionDays);
            int removed = 0;
            for (String day : dayKeys()) {
                long start = dayStart(day);
                if (start < 0 || start >= cutoff) {
                    continue;
                }
                File folder = dayDirectory(day);
                // Entries under the folder being removed are closed and forgotten without
                // appending their buffered bytes, since the folder is about to be deleted.
                Iterator<Map.Entry<String, Tracked>> iterator = tracked.entrySet().iterator();
                while (iterator.hasNext()) {
                    Tracked entry = iterator.next().getValue();
                    if (entry.file.getPath().startsWith(folder.getPath())) {
                        closeChannel(entry);
                        iterator.remove();
                    }
                }
                // A folder counts only when it is itself deleted, which needs everything inside it
                // gone first.
                if (deleteTree(folder)) {
                    removed++;
                }
            }
            if (removed > 0) {
                prunedFolders += removed;
                OnePointSevenMod.LOG.info("History: removed {} day folders older than {} days", removed, retentionDays);
            }
        }

        private boolean deleteTree(File file) {
            // Depth first: children go before their folder, since File.delete cannot remove a
            // folder that is not empty; the children's results are not checked.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
            return file.delete();
        }
    }
}
