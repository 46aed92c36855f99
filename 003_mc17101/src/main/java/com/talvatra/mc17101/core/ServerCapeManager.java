/*
 * Keeps cape PNGs per player UUID for one world session. setCape and removeCape validate input,
 * queue a disk operation and update an access-ordered memory cache; a single daemon worker applies
 * the operation to <root>/btb_capes/<uuid>.png. getCape serves a cape from memory or reads its
 * file. Each session change bumps a generation counter that every queued operation carries, so
 * work from an ended session is skipped or discarded. The class monitor guards the cache and
 * session fields, while DISK_MONITOR guards the queue and worker flags and is what flush waits on.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.OnePointSevenMod;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Per-session server cape registry backed by files under the current world folder. */
public final class ServerCapeManager {
    public static final int MAX_CAPE_BYTES = 8192;
    private static final String FOLDER_NAME = "btb_capes";
    private static final int MAX_MEMORY_CAPES = 2048;
    private static final int MAX_PENDING_CAPE_OPERATIONS = 2048;
    private static final long QUEUE_WARNING_INTERVAL_MILLIS = 30_000L;
    /**
     * Access-ordered, so iteration starts at the least recently used entry, which trimMemoryCache
     * evicts first. A null value records a UUID known to have no cape. Touched only under the
     * class monitor.
     */
    private static final Map<UUID, byte[]> CAPES = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Bumped by beginSession and endSession; operations made under an older value fail
     * isCurrentSession.
     */
    private static final AtomicLong SESSION_GENERATION = new AtomicLong();
    private static volatile File sessionRoot;
    /**
     * Read by setCape and removeCape; false before any session, after stopAccepting or endSession,
     * and when the session root is null.
     */
    private static volatile boolean acceptingChanges;
    private static final Object DISK_MONITOR = new Object();
    /**
     * Insertion-ordered and keyed by UUID, so a newer operation for the same player replaces the
     * queued one and keeps its place; the worker takes from the front.
     */
    private static final Map<UUID, CapeDiskOperation> PENDING_OPERATIONS = new LinkedHashMap<>();
    /**
     * One thread, a one-slot queue and AbortPolicy: a submission made while the worker is busy and
     * the slot is full throws RejectedExecutionException. The daemon thread does not keep the JVM
     * alive.
     */
    private static final ThreadPoolExecutor DISK_IO = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            runnable -> {
                final Thread thread = new Thread(runnable, "mc17101-server-cape-disk");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Guarded by DISK_MONITOR; true from submitting a drain task until that task finds the queue
     * empty, so at most one task drains at a time.
     */
    private static boolean drainScheduled;
    /**
     * Set when an operation of the current generation fails; flush reports it and beginSession
     * clears it.
     */
    private static boolean sessionWriteFailure;
    private static long rejectedSinceWarning;
    private static long lastQueueWarningMillis;

    private ServerCapeManager() {
    }

    public static synchronized void beginSession(File saveRoot) {
        // Bumping first makes queued and in-flight operations of the old session stale before the
        // new root is installed.
        SESSION_GENERATION.incrementAndGet();
        sessionRoot = normalizeRoot(saveRoot);
        acceptingChanges = sessionRoot != null;
        CAPES.clear();
        discardStalePendingOperations();
        synchronized (DISK_MONITOR) {
            sessionWriteFailure = false;
        }
    }

    public static void stopAccepting() {
        acceptingChanges = false;
    }

    /**
     * Shutdown order is deliberate: stop new uploads, drain queued writes, then
     * discard the session.
     */
    public static boolean endSession(long timeoutMillis) {
        acceptingChanges = false;
        // flush runs before the class lock is taken, so getCape callers are not held while it
        // waits; the generation bump afterwards discards whatever did not drain in time.
        final boolean flushed = flush(timeoutMillis);
        synchronized (ServerCapeManager.class) {
            SESSION_GENERATION.incrementAndGet();
            sessionRoot = null;
            CAPES.clear();
            discardStalePendingOperations();
        }
        return flushed;
    }

    /** Drains operations queued before the call without blocking indefinitely. */
    public static boolean flush(long timeoutMillis) {
        // Example: timeoutMillis 0 is raised to 1 ms, so a busy queue usually gives false almost
        // at once.
        final long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        synchronized (DISK_MONITOR) {
            if (!PENDING_OPERATIONS.isEmpty() && !drainScheduled) {
                // Operations can be pending with no drain after an earlier rejected submission;
                // scheduling here lets them complete.
                if (!ensureDrainScheduledLocked()) {
                    return false;
                }
            }
            while (drainScheduled || !PENDING_OPERATIONS.isEmpty()) {
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return false;
                }
                try {
                    // timedWait releases DISK_MONITOR so the worker can proceed; notifyAll after
                    // each operation and at the end of a drain wakes it.
                    TimeUnit.NANOSECONDS.timedWait(DISK_MONITOR, remaining);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // True only when the queue emptied and no current-generation operation has failed
            // since beginSession.
            return !sessionWriteFailure;
        }
    }

    public static synchronized byte[] getCape(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // containsKey rather than a null test, so a cached null means no cape and skips the disk.
        if (CAPES.containsKey(uuid)) {
            return CAPES.get(uuid);
        }
        final File root = sessionRoot;
        if (root == null) {
            return null;
        }
        final byte[] png;
        try {
            png = readFromDisk(root, uuid);
        } catch (IOException error) {
            // The error is not cached, so the next call reads the file again; a missing or invalid
            // file gives null, and that null is cached.
            OnePointSevenMod.LOG.warn("Failed to read cape file for {}: {} (will retry)",
                    uuid, error.getMessage());
            return null;
        }
        CAPES.put(uuid, png);
        trimMemoryCache();
        return png;
    }

    public static synchronized boolean setCape(UUID uuid, byte[] png) {
        if (!acceptingChanges || uuid == null || png == null
                || png.length == 0 || png.length > MAX_CAPE_BYTES) {
            return false;
        }
        // The sanitized bytes, not the upload, are compared, cached and written.
        final byte[] canonical = PhotoImageValidator.sanitizePng(png);
        if (canonical == null) {
            OnePointSevenMod.LOG.warn("Rejected cape for {}: malformed PNG", uuid);
            return false;
        }
        if (!CapePngValidator.hasAcceptableDimensions(canonical)) {
            OnePointSevenMod.LOG.warn("Rejected cape for {}: dimensions exceed {}x{} cap",
                    uuid, 1024, 512);
            return false;
        }
        final byte[] current = CAPES.get(uuid);
        // An identical cape returns false and queues nothing.
        if (current != null && Arrays.equals(current, canonical)) {
            return false;
        }
        final File root = sessionRoot;
        final long generation = SESSION_GENERATION.get();
        if (root == null) {
            return false;
        }
        // The cache changes only once the operation is accepted, so a refused queue leaves the
        // previous cape visible.
        if (!queueDiskOperation(new CapeDiskOperation(generation, root, uuid, canonical))) {
            return false;
        }
        CAPES.put(uuid, canonical);
        trimMemoryCache();
        return true;
    }

    public static synchronized boolean removeCape(UUID uuid) {
        // getCape may load from disk here; a UUID without a cape has nothing to remove.
        if (!acceptingChanges || uuid == null || getCape(uuid) == null) {
            return false;
        }
        final File root = sessionRoot;
        final long generation = SESSION_GENERATION.get();
        if (root == null
                || !queueDiskOperation(new CapeDiskOperation(generation, root, uuid, null))) {
            return false;
        }
        // The null marker hides the cape at once, before the worker deletes the file.
        CAPES.put(uuid, null);
        trimMemoryCache();
        return true;
    }

    private static boolean queueDiskOperation(CapeDiskOperation operation) {
        boolean overloaded;
        boolean schedulerFailed = false;
        synchronized (DISK_MONITOR) {
            if (!isCurrentSession(operation.generation, operation.root)) {
                return false;
            }
            // Replacing an already queued UUID is always allowed; a new UUID is refused once 2048
            // operations are pending.
            overloaded = !PENDING_OPERATIONS.containsKey(operation.uuid)
                    && PENDING_OPERATIONS.size() >= MAX_PENDING_CAPE_OPERATIONS;
            if (!overloaded) {
                PENDING_OPERATIONS.put(operation.uuid, operation);
                // On a scheduling failure the operation stays queued and true is still returned; a
                // later queueDiskOperation or flush schedules its drain.
                schedulerFailed = !ensureDrainScheduledLocked();
            }
        }
        if (overloaded) {
            warnQueuePressure("is full");
            return false;
        }
        if (schedulerFailed) {
            warnQueuePressure("could not schedule its drain worker");
        }
        return true;
    }

    /** Caller must hold {@link #DISK_MONITOR}. */
    private static boolean ensureDrainScheduledLocked() {
        if (drainScheduled || PENDING_OPERATIONS.isEmpty()) {
            return true;
        }
        // Set before execute so concurrent callers cannot submit a second task; on rejection it is
        // reset and flush waiters are woken to see that.
        drainScheduled = true;
        try {
            DISK_IO.execute(ServerCapeManager::drainPendingOperations);
            return true;
        } catch (RejectedExecutionException rejected) {
            drainScheduled = false;
            DISK_MONITOR.notifyAll();
            return false;
        }
    }

    private static void drainPendingOperations() {
        while (true) {
            final CapeDiskOperation operation;
            synchronized (DISK_MONITOR) {
                final Iterator<CapeDiskOperation> iterator = PENDING_OPERATIONS.values().iterator();
                if (!iterator.hasNext()) {
                    drainScheduled = false;
                    DISK_MONITOR.notifyAll();
                    return;
                }
                operation = iterator.next();
                // Taken off the queue before the IO, so an operation for the same UUID queued
                // during the write is kept and applied afterwards.
                iterator.remove();
            }
            boolean success = true;
            // Stale operations are skipped and count as successes.
            if (isCurrentSession(operation.generation, operation.root)) {
                try {
                    success = operation.pngBytes == null
                            ? deleteFromDisk(operation.root, operation.uuid)
                            : writeToDisk(operation.root, operation.uuid, operation.pngBytes);
                } catch (RuntimeException error) {
                    OnePointSevenMod.LOG.warn("Unexpected cape disk failure for {}",
                            operation.uuid, error);
                    success = false;
                }
            }
            synchronized (DISK_MONITOR) {
                // A failure from an older generation does not mark the current session.
                if (!success && operation.generation == SESSION_GENERATION.get()) {
                    sessionWriteFailure = true;
                }
                DISK_MONITOR.notifyAll();
            }
        }
    }

    /** Removes queued operations belonging to a session that has ended. */
    private static void discardStalePendingOperations() {
        final int discarded;
        synchronized (DISK_MONITOR) {
            // Everything pending is dropped; callers reach this only after bumping the generation
            // or clearing the root, so all of it is stale.
            discarded = PENDING_OPERATIONS.size();
            PENDING_OPERATIONS.clear();
            DISK_MONITOR.notifyAll();
        }
        if (discarded > 0) {
            OnePointSevenMod.LOG.warn(
                    "Discarded {} stale pending cape disk operations during session change",
                    discarded);
        }
    }

    private static void warnQueuePressure(String reason) {
        final long count;
        synchronized (DISK_MONITOR) {
            rejectedSinceWarning++;
            final long now = System.currentTimeMillis();
            // Example: a rejection 10 s after the last warning is only counted; the first one 30 s
            // or more later logs the total and resets the count. The very first call logs at once,
            // since the last time starts at 0.
            if (now - lastQueueWarningMillis < QUEUE_WARNING_INTERVAL_MILLIS) {
                return;
            }
            count = rejectedSinceWarning;
            rejectedSinceWarning = 0L;
            lastQueueWarningMillis = now;
        }
        OnePointSevenMod.LOG.warn(
                "Cape disk queue {} (capacity {} UUIDs); {} operations rejected/coalescing retries since the previous warning",
                reason, MAX_PENDING_CAPE_OPERATIONS, count);
    }

    private static boolean deleteFromDisk(File root, UUID uuid) {
        final File file = capeFile(root, uuid);
        // A missing file counts as deleted.
        if (file.isFile() && !file.delete()) {
            OnePointSevenMod.LOG.warn("Failed to delete cape file {}", file);
            return false;
        }
        return true;
    }

    private static byte[] readFromDisk(File root, UUID uuid) throws IOException {
        final File file = capeFile(root, uuid);
        if (!file.isFile()) {
            return null;
        }
        final long length = file.length();
        // Length is checked before reading, so an empty or oversized file is never loaded.
        if (length <= 0L || length > MAX_CAPE_BYTES) {
            OnePointSevenMod.LOG.warn("Ignoring invalid cape file {} ({} bytes)", file, length);
            return null;
        }
        final byte[] bytes = Files.readAllBytes(file.toPath());
        if (!CapePngValidator.hasAcceptableDimensions(bytes)) {
            OnePointSevenMod.LOG.warn("Ignoring cape file with unsafe dimensions: {}", file);
            return null;
        }
        return bytes;
    }

    private static boolean writeToDisk(File root, UUID uuid, byte[] png) {
        final File file = capeFile(root, uuid);
        final File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            OnePointSevenMod.LOG.warn("Could not create cape directory {}", parent);
            return false;
        }
        // The PNG goes to a sibling temp file that is then moved over the target, trying
        // ATOMIC_MOVE first and falling back to a plain replace.
        final File temp = new File(parent, uuid.toString() + ".png.tmp");
        try {
            Files.write(temp.toPath(), png);
            try {
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException error) {
            OnePointSevenMod.LOG.warn("Failed to write cape file {}: {}", file, error.getMessage());
            return false;
        } finally {
            // After a successful move the temp no longer exists; after a failure it is removed, or
            // queued for removal at JVM exit if delete fails.
            if (temp.isFile() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    private static File capeFile(File root, UUID uuid) {
        return new File(new File(root, FOLDER_NAME), uuid.toString() + ".png");
    }

    private static boolean isCurrentSession(long generation, File root) {
        // Root is compared by reference; normalizeRoot returns a new File each session, so an old
        // root never matches.
        return generation == SESSION_GENERATION.get()
                && root != null
                && root == sessionRoot;
    }

    private static File normalizeRoot(File root) {
        if (root == null) {
            return null;
        }
        try {
            // Canonical path when it can be resolved, otherwise the absolute path.
            return root.getCanonicalFile();
        } catch (IOException error) {
            return root.getAbsoluteFile();
        }
    }

    private static void trimMemoryCache() {
        // Example: a put that brings the map to 2049 entries drops the one least recently
        // accessed.
        while (CAPES.size() > MAX_MEMORY_CAPES) {
            final java.util.Iterator<Map.Entry<UUID, byte[]>> iterator = CAPES.entrySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * One queued write or delete, tagged with the generation and root it was made for; null
     * pngBytes means delete.
     */
    private static final class CapeDiskOperation {
        private final long generation;
        private final File root;
        private final UUID uuid;
        private final byte[] pngBytes;

        private CapeDiskOperation(long generation, File root, UUID uuid, byte[] pngBytes) {
            this.generation = generation;
            this.root = root;
            this.uuid = uuid;
            this.pngBytes = pngBytes;
        }
    }
}
