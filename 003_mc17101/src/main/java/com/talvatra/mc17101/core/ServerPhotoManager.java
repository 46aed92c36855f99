/*
 * Stores captured photos for the current world session and sends them back to players in chunks.
 * An upload runs from authorizeUpload, which reserves quota and records an authorization, through
 * receiveUploadChunk, which gathers chunks in UPLOAD_BUFFERS, checks them and hands the bytes to
 * the single DISK_IO thread; that thread sanitizes the image, writes it through a temporary file
 * and then commits or releases the quota. A request runs from handlePhotoRequest, which
 * rate-limits it and queues it in a per-player PlayerQueue, through drain, which gives due
 * requests to SEND_IO under a SendPermit. Each PhotoSendTask then reads and splits the file and
 * schedules onSendTaskDone on the server thread, and tick paces the finished chunks out under
 * per-tick budgets. All state is static, and work tagged with an older SESSION_GENERATION or
 * player token is dropped; beginSession must run before any request is accepted.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageDownloadPhotoChunk;
import com.talvatra.mc17101.network.MessageUploadPhotoChunk;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side photo storage and delivery scheduler for a single world session.
 *
 * <p>Uploads are assembled in memory after an explicit authorization and saved on a
 * single background disk thread. Photo requests are queued per player, read on a
 * small pool of send threads, and the resulting chunks are paced out on the server
 * thread by {@link #tick()}. Each session bumps a generation counter so work from a
 * previous session is recognized as stale and dropped.
 */
public final class ServerPhotoManager {

    /**
     * Size of each download chunk built by loadPhoto. Splitting uses ceiling division, so a
     * 50,001-byte file becomes (50,001 + 23,999) / 24,000 = 3 chunks, and the 1,200,000-byte cap
     * becomes exactly 50 chunks.
     */
    private static final int CHUNK_SIZE = 24000;
    /** Extra bytes tolerated on top of {@link #CHUNK_SIZE} in an uploaded chunk. */
    private static final int CHUNK_SIZE_SLACK = 500;
    /**
     * Cap on an assembled upload and on any file loadPhoto will send. reserveQuota also reserves
     * exactly this many bytes for each upload before its real size is known.
     */
    private static final int MAX_UPLOAD_SIZE = 1_200_000;
    /**
     * Upper bound on totalChunks. At 24,500 bytes per chunk at most, 100 chunks could carry
     * 2,450,000 bytes, so receiveUploadChunk still needs its separate total-size check.
     */
    private static final int MAX_CHUNK_COUNT = 100;

    /**
     * Limit on SendPermits one player key may hold at once, counted in PENDING_SENDS.
     */
    private static final int MAX_PENDING_SENDS_PER_PLAYER = 4;
    private static final int MAX_GLOBAL_QUEUED_SENDS = 64;
    /**
     * Global permit cap counted in GLOBAL_PENDING_SENDS: the 64 queue slots of SEND_IO plus one
     * for each of its three threads. Permits are also held while deliveries wait to be sent, so
     * drain still handles a rejected execute.
     */
    private static final int MAX_GLOBAL_PENDING_SENDS = MAX_GLOBAL_QUEUED_SENDS + 3;
    private static final int MAX_QUEUED_PHOTO_SAVES = 32;
    /**
     * Up to 32 saves can wait in DISK_IO's queue and one more can be running, so reserveQuota
     * admits 33 outstanding reservations.
     */
    private static final int MAX_CONCURRENT_UPLOAD_JOBS = MAX_QUEUED_PHOTO_SAVES + 1;
    /**
     * Per-world storage quota: 20,000 photo files or 1 GiB in total, enforced by reserveQuota
     * against the stored plus reserved counters.
     */
    private static final int MAX_STORED_PHOTO_FILES = 20_000;
    private static final long MAX_STORED_PHOTO_BYTES = 1024L * 1024L * 1024L;
    /**
     * allowRequest accepts at most 1024 requests per player key in each 10-second window.
     */
    private static final int MAX_REQUESTS_PER_WINDOW = 1024;
    private static final long REQUEST_WINDOW_MS = 10_000L;
    private static final int MAX_QUEUED_REQUESTS_PER_PLAYER = 64;
    /**
     * A request for a photo that is still uploading is retried every 0.5 s. After 40 retries,
     * about 20 seconds, the requester gets a not-found reply instead.
     */
    private static final long PENDING_PHOTO_RETRY_NANOS = 500_000_000L;
    private static final int PENDING_PHOTO_RETRY_LIMIT = 40;
    private static final int MAX_AUTHORIZED_UPLOADS_PER_PLAYER = 8;
    private static final long UPLOAD_AUTH_TTL_MS = 120_000L;
    private static final long REQUEST_WINDOW_NANOS = 10_000_000_000L;
    /**
     * Lifetime of an upload authorization, 120 seconds, in System.nanoTime units.
     */
    private static final long UPLOAD_AUTH_TTL_NANOS = 120_000_000_000L;

    /**
     * Photo id to an array of received chunks, indexed by chunk index; an element stays null until
     * that chunk arrives.
     */
    private static final Map<Long, byte[][]> UPLOAD_BUFFERS =
            new ConcurrentHashMap<Long, byte[][]>();
    /**
     * Ids of the uploads each player has started sending, so cleanupPlayer can drop their buffers.
     */
    private static final Map<UUID, Set<Long>> PLAYER_ACTIVE_UPLOADS =
            new ConcurrentHashMap<UUID, Set<Long>>();
    /**
     * Photo id to its outstanding authorization. An entry from the current generation makes
     * isPhotoPending true for that id.
     */
    private static final Map<Long, UploadAuthorization> AUTHORIZED_UPLOADS =
            new ConcurrentHashMap<Long, UploadAuthorization>();
    /**
     * Number of SendPermits held per player key; releaseSend removes the entry when it reaches
     * zero.
     */
    private static final Map<PlayerSessionKey, Integer> PENDING_SENDS =
            new ConcurrentHashMap<PlayerSessionKey, Integer>();
    /**
     * Delivery state per player key. tick visits every entry, and cleanupPlayer removes them.
     */
    private static final Map<PlayerSessionKey, PlayerQueue> PLAYER_QUEUES =
            new ConcurrentHashMap<PlayerSessionKey, PlayerQueue>();
    private static final Map<PlayerSessionKey, RequestWindow> REQUEST_WINDOWS =
            new ConcurrentHashMap<PlayerSessionKey, RequestWindow>();
    /**
     * Current token for each player, created on that player's first photo request. cleanupPlayer
     * removes it, and work carrying a different token is treated as stale.
     */
    private static final Map<UUID, Long> PLAYER_SESSION_TOKENS =
            new ConcurrentHashMap<UUID, Long>();
    /**
     * Saves handed to DISK_IO and not yet finished. Keying by generation means a leftover entry
     * from an earlier session never blocks an id in the current one.
     */
    private static final Set<PhotoSessionKey> PENDING_SAVES =
            ConcurrentHashMap.newKeySet();
    /**
     * Time of the last missing-photo warning; a compare-and-set in loadPhoto keeps that warning to
     * one per minute across send threads.
     */
    private static final AtomicLong LAST_MISSING_WARNING_AT = new AtomicLong();
    /**
     * Incremented by beginSession and endSession. Every task, reservation, authorization and
     * permit records the value it was created under.
     */
    private static final AtomicLong SESSION_GENERATION = new AtomicLong();
    /**
     * Monotonic allocator for per-player session tokens. It is never reset, so a
     * stale key from an earlier connection or session cannot match a new one.
     */
    private static final AtomicLong PLAYER_TOKEN_SEQUENCE = new AtomicLong();
    /**
     * Number of SendPermits held in total across all players, capped at MAX_GLOBAL_PENDING_SENDS.
     */
    private static final AtomicInteger GLOBAL_PENDING_SENDS = new AtomicInteger();
    /**
     * Set when a save in the current generation fails or is rejected, which makes flush return
     * false; beginSession resets it.
     */
    private static final AtomicBoolean SESSION_SAVE_FAILURE = new AtomicBoolean();
    /**
     * Guards the stored, reserved and warning fields below; every read and update of them in the
     * quota methods takes this lock.
     */
    private static final Object QUOTA_LOCK = new Object();
    /**
     * Read without locking by the request and task paths, hence volatile; null means no session is
     * open.
     */
    private static volatile File sessionRoot;
    private static volatile boolean acceptingRequests;
    /**
     * stored* counts files already on disk; reserved* counts room held for authorized uploads that
     * are not yet saved.
     */
    private static long storedPhotoBytes;
    private static int storedPhotoFiles;
    private static long reservedPhotoBytes;
    private static int reservedPhotoFiles;
    private static int reservedUploadJobs;
    private static long lastQuotaWarningAt;
    /**
     * Start offset for tick's round-robin; only tick reads or advances it.
     */
    private static long tickCursor;

    /** Single-threaded disk writer with a bounded queue. */
    private static final ThreadPoolExecutor DISK_IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(MAX_QUEUED_PHOTO_SAVES),
            runnable -> {
                // A daemon thread, so a pending save does not keep the JVM alive. A full queue
                // makes execute throw RejectedExecutionException through AbortPolicy, and each
                // caller catches it.
                Thread thread = new Thread(runnable, "mc17101-server-photo-disk");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /** Three threads that read photos from disk for delivery, with a bounded queue. */
    private static final ThreadPoolExecutor SEND_IO = new ThreadPoolExecutor(
            3, 3, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(MAX_GLOBAL_QUEUED_SENDS),
            runnable -> {
                // Daemon threads for reading photos; a full queue again makes execute throw, and
                // drain catches that.
                Thread thread = new Thread(runnable, "mc17101-server-photo-send");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * All state is static, so no instances are made.
     */
    private ServerPhotoManager() {
    }

    /** Starts a new session generation for the given world and opens it for requests. */
    public static synchronized void beginSession(File worldRoot) {
        // The generation is incremented before the root changes, so saves and sends already
        // running from the previous session fail their isCurrentSession checks.
        long generation = SESSION_GENERATION.incrementAndGet();
        // normalizeRoot returns a new File object, and isCurrentSession compares roots by
        // reference, so tasks holding the old root stay stale even when the same world is
        // reopened.
        sessionRoot = normalizeRoot(worldRoot);
        acceptingRequests = false;
        // Also empties both executor queues, so tasks queued but not yet started in the old
        // session never run.
        clearTransientState();
        // Keep requests closed while state is cleared and the quota index is rebuilt.
        SESSION_SAVE_FAILURE.set(false);
        // Counts existing files before requests reopen, so the quota starts from what is on disk.
        rebuildQuotaIndex(sessionRoot, generation);
        // A null world root leaves the manager closed.
        acceptingRequests = sessionRoot != null;
    }

    /** Stops accepting new uploads and photo requests. */
    public static void stopAccepting() {
        acceptingRequests = false;
    }

    /** Waits for queued disk work, then closes the session and clears its state. */
    public static boolean endSession(long timeoutMillis) {
        // Waits outside the class lock so beginSession is not blocked for the whole timeout; the
        // result is returned even though the state is cleared regardless.
        boolean flushed = flush(timeoutMillis);
        synchronized (ServerPhotoManager.class) {
            acceptingRequests = false;
            // Running saves and send tasks see the new generation and drop their results.
            SESSION_GENERATION.incrementAndGet();
            sessionRoot = null;
            clearTransientState();
        }
        return flushed;
    }

    /**
     * Waits until disk work queued before this call has finished. Returns false on
     * timeout, interruption or if a save in this session failed.
     */
    public static boolean flush(long timeoutMillis) {
        // This latch task is queued behind every earlier save on the single FIFO DISK_IO thread,
        // so its countdown means that all of them have finished.
        java.util.concurrent.CountDownLatch barrier =
                new java.util.concurrent.CountDownLatch(1);
        // The timeout is at least 1 ms, and the deadline is absolute so the enqueue retries and
        // the wait share one budget.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        try {
            while (true) {
                try {
                    DISK_IO.execute(barrier::countDown);
                    break;
                } catch (RejectedExecutionException saturated) {
                    // Queue is full; retry in short sleeps until the deadline.
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return false;
                // Sleeps 1 to 10 ms, and no longer than the remaining time, between attempts to
                // enqueue.
                Thread.sleep(Math.min(10L, Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining))));
            }
            long remaining = deadline - System.nanoTime();
            // The remaining-time check runs before await so a deadline already reached returns
            // false without waiting. A save failure also turns a completed flush into false.
            return remaining > 0L && barrier.await(remaining, TimeUnit.NANOSECONDS)
                    && !SESSION_SAVE_FAILURE.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void clearTransientState() {
        UPLOAD_BUFFERS.clear();
        PLAYER_ACTIVE_UPLOADS.clear();
        AUTHORIZED_UPLOADS.clear();
        PENDING_SENDS.clear();
        PLAYER_QUEUES.clear();
        GLOBAL_PENDING_SENDS.set(0);
        REQUEST_WINDOWS.clear();
        PLAYER_SESSION_TOKENS.clear();
        PENDING_SAVES.clear();
        LAST_MISSING_WARNING_AT.set(0L);
        // Tasks dropped here never run their finally blocks. The PENDING_SAVES entries and quota
        // counters they would have settled are cleared in this method instead.
        DISK_IO.getQueue().clear();
        SEND_IO.getQueue().clear();
        synchronized (QUOTA_LOCK) {
            storedPhotoBytes = 0L;
            storedPhotoFiles = 0;
            reservedPhotoBytes = 0L;
            reservedPhotoFiles = 0;
            reservedUploadJobs = 0;
            lastQuotaWarningAt = 0L;
        }
    }

    /**
     * Counts only *.jpg regular files, so .jpg.tmp leftovers from interrupted saves are not
     * counted.
     */
    private static void rebuildQuotaIndex(File root, long generation) {
        if (root == null) return;
        File directory = new File(root, "camera_photos");
        long bytes = 0L;
        int files = 0;
        if (directory.isDirectory()) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath(), "*.jpg")) {
                for (Path path : stream) {
                    if (!Files.isRegularFile(path)) continue;
                    long length = Math.max(0L, Files.size(path));
                    // A saturating add keeps the byte total at Long.MAX_VALUE instead of wrapping.
                    bytes = Long.MAX_VALUE - bytes < length ? Long.MAX_VALUE : bytes + length;
                    if (files < Integer.MAX_VALUE) files++;
                }
            } catch (IOException | RuntimeException exception) {
                OnePointSevenMod.LOG.error("Failed to index camera photo storage; disabling new captures", exception);
                // An unreadable directory is treated as a full quota, so reserveQuota rejects
                // every new capture this session.
                bytes = MAX_STORED_PHOTO_BYTES;
                files = MAX_STORED_PHOTO_FILES;
            }
        }
        synchronized (QUOTA_LOCK) {
            // Drops the result if a newer session started while the directory was being scanned.
            if (generation != SESSION_GENERATION.get() || root != sessionRoot) return;
            storedPhotoBytes = bytes;
            storedPhotoFiles = files;
        }
        if (bytes >= MAX_STORED_PHOTO_BYTES || files >= MAX_STORED_PHOTO_FILES) {
            OnePointSevenMod.LOG.warn("Camera photo storage is at its quota ({} files, {} bytes); new captures are disabled",
                    files, bytes);
        }
    }

    /**
     * Returns null and logs a throttled reason when the session is inactive, the save queue is
     * full or the quota has no room; otherwise it reserves one file and the full MAX_UPLOAD_SIZE
     * bytes.
     */
    private static QuotaReservation reserveQuota(long generation) {
        synchronized (QUOTA_LOCK) {
            String rejection = null;
            if (generation != SESSION_GENERATION.get() || sessionRoot == null) {
                rejection = "the world session is no longer active";
            } else if (reservedUploadJobs >= MAX_CONCURRENT_UPLOAD_JOBS) {
                rejection = "the bounded photo save queue is full";
            } else if (storedPhotoFiles >= MAX_STORED_PHOTO_FILES - reservedPhotoFiles) {
                rejection = "the world photo file-count quota is full";
            } else if (storedPhotoBytes > MAX_STORED_PHOTO_BYTES - reservedPhotoBytes
                    || storedPhotoBytes + reservedPhotoBytes > MAX_STORED_PHOTO_BYTES - MAX_UPLOAD_SIZE) {
                rejection = "the world photo byte quota is full";
            }
            if (rejection != null) {
                warnQuotaRejection(rejection);
                return null;
            }
            reservedPhotoFiles++;
            reservedPhotoBytes += MAX_UPLOAD_SIZE;
            reservedUploadJobs++;
            return new QuotaReservation(generation, MAX_UPLOAD_SIZE);
        }
    }

    /**
     * Replaces the full-size placeholder with the real size, so a 300,000-byte upload frees
     * 900,000 reserved bytes. It fails when the reservation is already settled or comes from
     * another generation, and receiveUploadChunk then drops the upload.
     */
    private static boolean resizeQuotaReservation(QuotaReservation reservation, int actualBytes) {
        if (reservation == null || actualBytes < 0 || actualBytes > MAX_UPLOAD_SIZE) return false;
        synchronized (QUOTA_LOCK) {
            if (!reservation.active || reservation.generation != SESSION_GENERATION.get()) return false;
            reservedPhotoBytes -= reservation.bytes;
            reservation.bytes = actualBytes;
            reservedPhotoBytes += actualBytes;
            return true;
        }
    }

    /**
     * Moves one file and its bytes from reserved to stored. A reservation from an older generation
     * is only marked inactive, because the counters were reset when that session ended.
     */
    private static void commitQuota(QuotaReservation reservation, int actualBytes) {
        synchronized (QUOTA_LOCK) {
            if (reservation == null || !reservation.active) return;
            if (reservation.generation == SESSION_GENERATION.get()) {
                reservedPhotoBytes = Math.max(0L, reservedPhotoBytes - reservation.bytes);
                reservedPhotoFiles = Math.max(0, reservedPhotoFiles - 1);
                reservedUploadJobs = Math.max(0, reservedUploadJobs - 1);
                storedPhotoBytes = Math.min(Long.MAX_VALUE, storedPhotoBytes + Math.max(0, actualBytes));
                if (storedPhotoFiles < Integer.MAX_VALUE) storedPhotoFiles++;
            }
            // The active flag means a reservation is settled at most once, whichever of
            // commitQuota or releaseQuota reaches it first.
            reservation.active = false;
        }
    }

    /**
     * Returns a reservation's file, bytes and job slot without storing anything, and marks it
     * inactive like commitQuota.
     */
    private static void releaseQuota(QuotaReservation reservation) {
        synchronized (QUOTA_LOCK) {
            if (reservation == null || !reservation.active) return;
            if (reservation.generation == SESSION_GENERATION.get()) {
                reservedPhotoBytes = Math.max(0L, reservedPhotoBytes - reservation.bytes);
                reservedPhotoFiles = Math.max(0, reservedPhotoFiles - 1);
                reservedUploadJobs = Math.max(0, reservedUploadJobs - 1);
            }
            reservation.active = false;
        }
    }

    /**
     * Logs at most once per 60 seconds of wall-clock time, so repeated rejections do not flood the
     * log.
     */
    private static void warnQuotaRejection(String reason) {
        long now = System.currentTimeMillis();
        if (now - lastQuotaWarningAt < 60_000L) return;
        lastQuotaWarningAt = now;
        OnePointSevenMod.LOG.warn("Rejected camera capture because {}", reason);
    }

    /**
     * Authorizes a player to upload a new, unused photo id and reserves storage
     * quota for it.
     */
    public static boolean authorizeUpload(UUID playerId, long photoId) {
        // Photo id 0 is never authorized.
        if (!acceptingRequests || playerId == null || photoId == 0L || sessionRoot == null) return false;
        long generation = SESSION_GENERATION.get();
        // Expired authorizations are pruned first so they neither block this id nor count toward
        // the player's limit.
        cleanupExpiredAuthorizations(System.nanoTime(), generation);
        // Refuses an id that is already authorized, waiting to be saved or present on disk.
        if (AUTHORIZED_UPLOADS.containsKey(photoId)
                || PENDING_SAVES.contains(new PhotoSessionKey(generation, photoId))
                || new File(new File(sessionRoot, "camera_photos"), photoId + ".jpg").isFile()) {
            return false;
        }
        // owned reaches 8 only when the player already holds 8 authorizations in this generation.
        // With 7 the loop never rejects and the 8th is granted; with 8 it is refused.
        int owned = 0;
        for (UploadAuthorization authorization : AUTHORIZED_UPLOADS.values()) {
            if (authorization.generation == generation
                    && playerId.equals(authorization.playerId)
                    && ++owned >= MAX_AUTHORIZED_UPLOADS_PER_PLAYER) {
                warnQuotaRejection("this player already has too many unfinished photo uploads");
                return false;
            }
        }
        // Quota is reserved before the authorization is published, and the reservation travels
        // inside it to be settled later.
        QuotaReservation reservation = reserveQuota(generation);
        if (reservation == null) return false;
        AUTHORIZED_UPLOADS.put(photoId, new UploadAuthorization(playerId,
                System.nanoTime() + UPLOAD_AUTH_TTL_NANOS, generation, reservation));
        return true;
    }

    /**
     * Receives one authorized capture upload chunk, assembles it in memory, and
     * consumes the authorization before saving asynchronously.
     */
    public static void receiveUploadChunk(MessageUploadPhotoChunk message, EntityPlayerMP player) {
        if (!acceptingRequests || message == null || player == null) return;
        long photoId = message.photoId;
        // Cheap shape checks run before any map lookups: the index must lie in [0, totalChunks),
        // totalChunks in [1, 100], and the data must be at most 24,500 bytes.
        if (message.totalChunks <= 0 || message.totalChunks > MAX_CHUNK_COUNT
                || message.chunkIndex < 0 || message.chunkIndex >= message.totalChunks
                || message.data == null || message.data.length > CHUNK_SIZE + CHUNK_SIZE_SLACK) {
            return;
        }
        long generation = SESSION_GENERATION.get();
        // The UUID that the authorization's playerId is compared against.
        UUID playerId = player.func_110124_au();
        UploadAuthorization auth = AUTHORIZED_UPLOADS.get(photoId);
        long now = System.nanoTime();
        if (auth == null) return;
        // An expired or older-generation authorization removes the upload and releases its quota.
        // The subtraction keeps the comparison correct if nanoTime wraps.
        if (auth.generation != generation || auth.expiresAt - now < 0L) {
            discardUpload(photoId, auth);
            return;
        }
        // Chunks from any player other than the authorized one are ignored.
        if (!playerId.equals(auth.playerId)) return;
        // Recorded so cleanupPlayer can drop this buffer if the player leaves mid-upload.
        PLAYER_ACTIVE_UPLOADS.computeIfAbsent(playerId,
                ignored -> ConcurrentHashMap.<Long>newKeySet()).add(photoId);

        // The first chunk to arrive fixes the chunk count for the whole upload.
        UPLOAD_BUFFERS.putIfAbsent(photoId, new byte[message.totalChunks][]);
        byte[][] chunks = UPLOAD_BUFFERS.get(photoId);
        if (chunks == null || chunks.length != message.totalChunks) {
            // The buffer is gone or was started with a different chunk count.
            discardUpload(photoId, auth);
            return;
        }
        // A repeated chunk index keeps the copy that arrived first.
        if (chunks[message.chunkIndex] == null) {
            chunks[message.chunkIndex] = message.data;
        }

        // Recomputed on every chunk. At most 100 chunks of 24,500 bytes sum to 2,450,000, so the
        // int cannot overflow.
        boolean complete = true;
        int totalSize = 0;
        for (byte[] chunk : chunks) {
            if (chunk == null) complete = false;
            else totalSize += chunk.length;
        }
        // Checked before the upload is complete, so an oversized upload is dropped as soon as its
        // partial total passes the cap.
        if (totalSize > MAX_UPLOAD_SIZE) {
            discardUpload(photoId, auth);
            return;
        }
        if (!complete) return;

        byte[] fullData = new byte[totalSize];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, fullData, offset, chunk.length);
            offset += chunk.length;
        }
        if (!PhotoImageValidator.hasAcceptableDimensions(fullData)) {
            discardUpload(photoId, auth);
            OnePointSevenMod.LOG.warn("Rejected photo {}: invalid image or dimensions exceed the safety cap",
                    Long.valueOf(photoId));
            return;
        }
        File root = sessionRoot;
        if (root == null) {
            discardUpload(photoId, auth);
            return;
        }
        // Shrinks the reservation to the real size; a reservation already released, for example by
        // expiry cleanup, fails here.
        if (!resizeQuotaReservation(auth.reservation, fullData.length)) {
            discardUpload(photoId, auth);
            return;
        }
        PhotoSessionKey saveKey = new PhotoSessionKey(generation, photoId);
        // Added before discardUpload removes the authorization and buffer, so isPhotoPending stays
        // true throughout and a concurrent request retries instead of getting a not-found reply.
        PENDING_SAVES.add(saveKey);
        // false keeps the reservation alive; the disk task commits or releases it.
        discardUpload(photoId, auth, false);

        try {
        DISK_IO.execute(() -> {
            try {
                // A task from an ended session skips sanitizing; its null result then falls
                // through to the failure branch, where releaseQuota changes no counters and no
                // failure flag is set.
                byte[] clean = isCurrentSession(generation, root)
                        ? PhotoImageValidator.sanitizeUpload(fullData) : null;
                if (clean == null && isCurrentSession(generation, root)) {
                    releaseQuota(auth.reservation);
                    OnePointSevenMod.LOG.warn("Rejected photo {}: malformed PNG", Long.valueOf(photoId));
                    return;
                }
                // savePhotoData refuses to overwrite an existing file, and in that case the
                // reservation is released.
                boolean saved = clean != null && savePhotoData(root, photoId, clean);
                if (saved) {
                    commitQuota(auth.reservation, clean.length);
                } else {
                    releaseQuota(auth.reservation);
                    // Only failures in the current generation count against flush.
                    if (generation == SESSION_GENERATION.get()) SESSION_SAVE_FAILURE.set(true);
                }
            } finally {
                // Runs on success, rejection and exceptions alike, so the id always stops counting
                // as pending.
                PENDING_SAVES.remove(saveKey);
            }
        });
        } catch (RejectedExecutionException saturatedSave) {
            // The save never queued, so its pending mark and reservation are undone here.
            PENDING_SAVES.remove(saveKey);
            releaseQuota(auth.reservation);
            if (generation == SESSION_GENERATION.get()) SESSION_SAVE_FAILURE.set(true);
            OnePointSevenMod.LOG.error("Photo save queue rejected photo {}", Long.valueOf(photoId),
                    saturatedSave);
        }
    }

    /** Drops an upload; the authorization is removed only if it is still the given one. */
    private static void discardUpload(long photoId, UploadAuthorization auth) {
        discardUpload(photoId, auth, true);
    }

    /**
     * The two-argument remove drops the authorization only if it is still this one. When auth is
     * null, whatever authorization is mapped to the id is removed.
     */
    private static void discardUpload(long photoId, UploadAuthorization auth,
                                      boolean releaseReservation) {
        UPLOAD_BUFFERS.remove(photoId);
        if (auth != null) {
            AUTHORIZED_UPLOADS.remove(photoId, auth);
            if (releaseReservation) releaseQuota(auth.reservation);
            untrackUpload(auth.playerId, photoId);
        } else {
            // No authorization to compare against; remove whatever is mapped to this id.
            AUTHORIZED_UPLOADS.remove(photoId);
        }
    }

    private static void untrackUpload(UUID playerId, long photoId) {
        if (playerId == null) return;
        Set<Long> active = PLAYER_ACTIVE_UPLOADS.get(playerId);
        if (active == null) return;
        active.remove(photoId);
        // Conditional remove, so a set that another thread replaced meanwhile is kept.
        if (active.isEmpty()) PLAYER_ACTIVE_UPLOADS.remove(playerId, active);
    }

    private static void cleanupExpiredAuthorizations(long now, long generation) {
        for (Map.Entry<Long, UploadAuthorization> entry : AUTHORIZED_UPLOADS.entrySet()) {
            UploadAuthorization au = entry.getValue();
            // Keeps current, unexpired authorizations; all others are dropped, including those
            // from older generations.
            if (au.generation == generation && au.expiresAt - now >= 0L) continue;
            // Only the thread whose conditional remove succeeds releases the quota, so concurrent
            // cleanups cannot release it twice.
            if (!AUTHORIZED_UPLOADS.remove(entry.getKey(), au)) continue;
            UPLOAD_BUFFERS.remove(entry.getKey());
            releaseQuota(au.reservation);
            untrackUpload(au.playerId, entry.getKey());
        }
    }

    private static boolean savePhotoData(File root, long photoId, byte[] data) {
        File temporary = null;
        try {
            File photoDirectory = new File(root, "camera_photos");
            if (!photoDirectory.exists() && !photoDirectory.mkdirs()) return false;
            File photoFile = new File(photoDirectory, photoId + ".jpg");
            // Never overwrite an existing photo.
            if (photoFile.exists()) {
                OnePointSevenMod.LOG.warn("Ignoring upload for already-existing photo {}",
                        Long.valueOf(photoId));
                return false;
            }
            // The temporary file sits in the same directory so the move below can be a plain
            // rename.
            temporary = new File(photoDirectory, photoId + ".jpg.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            try {
                // The atomic move means loadPhoto and rebuildQuotaIndex never see a partly written
                // .jpg.
                Files.move(
                        temporary.toPath(),
                        photoFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // If the file system cannot move atomically, an ordinary move is used instead.
                Files.move(temporary.toPath(), photoFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception exception) {
            OnePointSevenMod.LOG.error("Failed to save photo " + photoId, exception);
            return false;
        } finally {
            // After a successful move the temporary file no longer exists; after a failure it is
            // deleted, or deleted at JVM exit if that fails.
            if (temporary != null && temporary.isFile() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    public static void handlePhotoRequest(long photoId, EntityPlayerMP player) {
        // Photo id 0 is never served, matching authorizeUpload.
        if (!acceptingRequests || photoId == 0L || player == null) return;
        File root = sessionRoot;
        long generation = SESSION_GENERATION.get();
        if (root == null) return;
        cleanupExpiredAuthorizations(System.nanoTime(), generation);
        UUID playerId = player.func_110124_au();
        // The first request from a player allocates that player's token; later requests reuse it
        // until cleanupPlayer.
        long playerToken = PLAYER_SESSION_TOKENS.computeIfAbsent(
                playerId, ignored -> Long.valueOf(PLAYER_TOKEN_SEQUENCE.incrementAndGet()))
                .longValue();
        PlayerSessionKey sendKey = new PlayerSessionKey(playerId, playerToken);
        // The rate limit counts every request, including duplicates that are ignored just below.
        if (!allowRequest(sendKey)) return;
        PlayerQueue queue = PLAYER_QUEUES.computeIfAbsent(sendKey, PlayerQueue::new);
        // An id already waiting or being delivered to this player is not queued twice.
        if (queue.queuedIds.contains(photoId) || queue.inFlightIds.contains(photoId)) return;
        // Requests beyond 64 waiting are dropped without a reply.
        if (queue.requests.size() >= MAX_QUEUED_REQUESTS_PER_PLAYER) {
            return;
        }
        queue.requests.addLast(new QueuedRequest(photoId));
        queue.queuedIds.add(photoId);
        // Tries to start the read at once instead of waiting for the next tick.
        drain(queue, generation, root);
    }

    /**
     * Spends one global chunk budget per call across all player queues, then refills each queue's
     * sends through drain.
     */
    public static void tick() {
        if (PLAYER_QUEUES.isEmpty()) return;
        File root = sessionRoot;
        long generation = SESSION_GENERATION.get();
        List<PlayerQueue> queues = new ArrayList<PlayerQueue>(PLAYER_QUEUES.values());
        int size = queues.size();
        // The start index rotates each tick so a short budget does not always starve the same
        // players. With 3 queues and the cursor at 4, the queues are visited in the order 1, 2, 0.
        int start = (int) (tickCursor++ % size);
        int budget = Math.max(1, ModConfig.photoSendChunksPerTick);
        int perPlayer = Math.max(1, ModConfig.photoSendChunksPerTickPerPlayer);
        for (int i = 0; i < size; i++) {
            PlayerQueue queue = queues.get((start + i) % size);
            // Each queue gets at most min(remaining, perPlayer). With a budget of 10, a per-player
            // limit of 4 and three busy queues, they send 4, 4 and 2 chunks.
            if (budget > 0) budget -= sendChunks(queue, Math.min(budget, perPlayer));
            // Every queue is drained even after the chunk budget is spent, so new reads keep
            // starting.
            if (root != null) drain(queue, generation, root);
        }
    }

    /**
     * Visits each request waiting at entry at most once, because requests that are not started go
     * back to the tail. It stops early when no permit or executor slot is free.
     */
    private static void drain(PlayerQueue queue, long generation, File root) {
        long now = System.nanoTime();
        int originalSize = queue.requests.size();
        while (originalSize-- > 0) {
            QueuedRequest request = queue.requests.pollFirst();
            if (request == null) return;
            Long id = request.photoId;
            // Not yet due; the request is rotated to the back.
            if (request.notBeforeNanos - now > 0L) {
                queue.requests.addLast(request);
                continue;
            }
            // The photo is still uploading or saving. Past the retry limit the requester gets a
            // not-found delivery with no permit attached.
            if (isPhotoPending(generation, request.photoId)) {
                if (++request.retries > PENDING_PHOTO_RETRY_LIMIT) {
                    queue.queuedIds.remove(id);
                    queue.deliveries.addLast(new Delivery(request.photoId, null,
                            notFoundReply(request.photoId)));
                } else {
                    request.notBeforeNanos = now + PENDING_PHOTO_RETRY_NANOS;
                    queue.requests.addLast(request);
                }
                continue;
            }
            SendPermit permit = reserveSend(queue.key, generation);
            if (permit == null) {
                // Goes back to the front so request order is kept for the next attempt.
                queue.requests.addFirst(request);
                return;
            }
            queue.queuedIds.remove(id);
            // Marked in flight before execute, so a duplicate request cannot slip in while the
            // task runs.
            queue.inFlightIds.add(id);
            PhotoSendTask task = new PhotoSendTask(request.photoId,
                    queue.key.playerId, queue.key.token, generation, root, permit);
            try {
                SEND_IO.execute(task);
            } catch (RejectedExecutionException saturated) {
                queue.inFlightIds.remove(id);
                permit.release();
                queue.requests.addFirst(request);
                queue.queuedIds.add(id);
                return;
            }
        }
    }

    /**
     * Sends up to allowance chunks from the oldest deliveries first and returns how many were
     * sent.
     */
    private static int sendChunks(PlayerQueue queue, int allowance) {
        int sent = 0;
        EntityPlayerMP target = null;
        while (sent < allowance) {
            Delivery current = queue.deliveries.peekFirst();
            if (current == null) break;
            // A delivery from an old session or player token is discarded unsent.
            if (current.permit != null && !current.permit.isCurrent()) {
                finishDelivery(queue, current);
                continue;
            }
            // The player is looked up once per call, and only if there is something to send.
            if (target == null) {
                target = findConnectedPlayer(queue.key.playerId);
                // The player is gone, so all prepared deliveries are dropped and their permits
                // released; waiting requests stay queued.
                if (target == null) {
                    while ((current = queue.deliveries.pollFirst()) != null) {
                        queue.inFlightIds.remove(current.photoId);
                        if (current.permit != null) current.permit.release();
                    }
                    return sent;
                }
            }
            // next tracks progress, so a delivery larger than the allowance resumes where it
            // stopped on the next tick.
            NetworkHandler.sendTo(current.messages.get(current.next++), target);
            sent++;
            if (current.next >= current.messages.size()) finishDelivery(queue, current);
        }
        return sent;
    }

    private static void finishDelivery(PlayerQueue queue, Delivery delivery) {
        // Removes by identity so it works whether or not the delivery is at the head.
        queue.deliveries.remove(delivery);
        queue.inFlightIds.remove(delivery.photoId);
        if (delivery.permit != null) delivery.permit.release();
    }

    /**
     * Runs on the server thread through addScheduledTask and turns a finished read into a
     * delivery, a delayed retry or nothing.
     */
    private static void onSendTaskDone(PhotoSendTask task, List<MessageDownloadPhotoChunk> messages, boolean retry) {
        PlayerQueue queue = PLAYER_QUEUES.get(new PlayerSessionKey(task.playerId, task.playerToken));
        Long id = task.photoId;
        // A stale task or a removed queue only returns its send slot.
        if (queue == null || !task.isCurrent()) {
            task.permit.release();
            return;
        }
        // A null or empty result means the read failed or the photo is still pending. Only the
        // pending case, where loadPhoto set retry, queues a new request, which starts with its own
        // retry count and a 0.5 s delay.
        if (messages == null || messages.isEmpty()) {
            queue.inFlightIds.remove(id);
            task.permit.release();
            if (retry
                    && !queue.queuedIds.contains(id)
                    && queue.requests.size() < MAX_QUEUED_REQUESTS_PER_PLAYER) {
                QueuedRequest delayed = new QueuedRequest(task.photoId);
                delayed.notBeforeNanos = System.nanoTime() + PENDING_PHOTO_RETRY_NANOS;
                queue.requests.addLast(delayed);
                queue.queuedIds.add(id);
            }
            File root = sessionRoot;
            // The freed permit may let another waiting request start now.
            if (root != null) drain(queue, task.generation, root);
            return;
        }
        // The permit stays held until finishDelivery or cleanup releases it, so prepared chunks
        // count toward the send limits.
        queue.deliveries.addLast(new Delivery(task.photoId, task.permit, messages));
    }

    /**
     * The not-found marker is a single chunk with index 0, total 0 and empty data.
     */
    private static List<MessageDownloadPhotoChunk> notFoundReply(long photoId) {
        List<MessageDownloadPhotoChunk> missing =
                new ArrayList<MessageDownloadPhotoChunk>(1);
        missing.add(new MessageDownloadPhotoChunk(photoId, 0, 0, new byte[0]));
        return missing;
    }

    /**
     * The global counter is incremented first and rolled back on overflow, so concurrent callers
     * cannot together pass the cap.
     */
    private static SendPermit reserveSend(PlayerSessionKey key, long generation) {
        if (GLOBAL_PENDING_SENDS.incrementAndGet() > MAX_GLOBAL_PENDING_SENDS) {
            GLOBAL_PENDING_SENDS.decrementAndGet();
            return null;
        }
        // A one-element array lets the compute lambda report whether it took a slot.
        boolean[] accepted = {false};
        PENDING_SENDS.compute(key, (ignored, count) -> {
            int current = count == null ? 0 : count;
            // Returning the old count leaves the map unchanged when the player is at the limit.
            if (current >= MAX_PENDING_SENDS_PER_PLAYER) return count;
            accepted[0] = true;
            return current + 1;
        });
        if (!accepted[0]) {
            GLOBAL_PENDING_SENDS.decrementAndGet();
            return null;
        }
        return new SendPermit(key, generation);
    }

    /**
     * A fixed window that resets when 10 seconds have passed since it started, not a sliding one.
     * After 1024 requests in the first 3 seconds, the rest are refused for the remaining 7
     * seconds.
     */
    private static boolean allowRequest(PlayerSessionKey key) {
        long now = System.nanoTime();
        RequestWindow window = REQUEST_WINDOWS.computeIfAbsent(
                key, ignored -> new RequestWindow(now));
        // Each window is locked separately, so different players do not contend.
        synchronized (window) {
            if (now - window.startedAt >= REQUEST_WINDOW_MS * 1_000_000L) {
                window.startedAt = now;
                window.count = 0;
            }
            if (window.count >= MAX_REQUESTS_PER_WINDOW) return false;
            window.count++;
            return true;
        }
    }

    /**
     * Called once per permit through SendPermit.release.
     */
    private static void releaseSend(PlayerSessionKey key, long generation) {
        PENDING_SENDS.computeIfPresent(key, (ignored, count) -> {
            int remaining = count - 1;
            return remaining <= 0 ? null : remaining;
        });
        // clearTransientState sets the global counter to 0 for a new session, so permits from
        // older generations must not decrement it again; the max also keeps it from going below 0.
        if (generation == SESSION_GENERATION.get()) {
            GLOBAL_PENDING_SENDS.updateAndGet(value -> Math.max(0, value - 1));
        }
    }

    /**
     * Runs on a send thread. It returns chunk messages, a not-found reply, or null for a read
     * failure or a pending photo; in the pending case it also sets task.retry.
     */
    private static List<MessageDownloadPhotoChunk> loadPhoto(PhotoSendTask task) {
        File photoFile = new File(new File(task.root, "camera_photos"), task.photoId + ".jpg");
        // A missing or empty file skips to the pending and not-found checks below.
        if (photoFile.isFile() && photoFile.length() != 0L) {
            long fileLength = photoFile.length();
            // Refuse files over the upload cap without reading them into memory.
            if (fileLength <= 0L || fileLength > MAX_UPLOAD_SIZE) {
                OnePointSevenMod.LOG.warn(
                        "Refusing to send invalid photo file {} ({} bytes)",
                        photoFile,
                        fileLength);
                return null;
            }
            try {
                byte[] data = Files.readAllBytes(photoFile.toPath());
                // Checked again because the file could change between length() and the read.
                if (data.length == 0 || data.length > MAX_UPLOAD_SIZE) return null;
                int totalChunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
                List<MessageDownloadPhotoChunk> messages = new ArrayList<MessageDownloadPhotoChunk>(totalChunks);
                for (int index = 0; index < totalChunks; index++) {
                    int offset = index * CHUNK_SIZE;
                    int length = Math.min(CHUNK_SIZE, data.length - offset);
                    byte[] chunk = new byte[length];
                    System.arraycopy(data, offset, chunk, 0, length);
                    messages.add(new MessageDownloadPhotoChunk(task.photoId, index, totalChunks, chunk));
                }
                return messages;
            } catch (IOException exception) {
                OnePointSevenMod.LOG.warn("Failed to read photo {}: {}",
                        Long.valueOf(task.photoId), exception.getMessage());
                return null;
            }
        }
        // Not on disk yet but still uploading or saving, so onSendTaskDone queues a retry.
        if (isPhotoPending(task.generation, task.photoId)) {
            task.retry = true;
            return null;
        }
        long now = System.currentTimeMillis();
        long previous = LAST_MISSING_WARNING_AT.get();
        // Only the thread whose compare-and-set wins logs the warning, giving at most one per
        // minute.
        if (now - previous >= 60_000L && LAST_MISSING_WARNING_AT.compareAndSet(previous, now)) {
            OnePointSevenMod.LOG.warn("Photo {} was not found; negative-caching it for the requester",
                    Long.valueOf(task.photoId));
        }
        // The requester receives the not-found marker and stops waiting for this id.
        return notFoundReply(task.photoId);
    }

    /**
     * Pending means a current-generation authorization, an upload buffer or an unfinished save
     * exists. Upload buffers carry no generation but are cleared whenever a session begins or
     * ends.
     */
    private static boolean isPhotoPending(long generation, long photoId) {
        UploadAuthorization authorization = AUTHORIZED_UPLOADS.get(photoId);
        return (authorization != null && authorization.generation == generation)
                || UPLOAD_BUFFERS.containsKey(photoId)
                || PENDING_SAVES.contains(new PhotoSessionKey(generation, photoId));
    }

    /**
     * Scans the field_72404_b list of the object returned by func_71203_ab on the server from
     * func_71276_C; it returns null if either the server or that object is null.
     */
    private static EntityPlayerMP findConnectedPlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) return null;
        for (Object object : server.func_71203_ab().field_72404_b) {
            if (!(object instanceof EntityPlayerMP)) continue;
            EntityPlayerMP player = (EntityPlayerMP) object;
            // Matches on UUID and skips any player whose field_70128_L flag is set.
            if (!player.field_70128_L && playerId.equals(player.func_110124_au())) return player;
        }
        return null;
    }

    /**
     * Compares roots by reference, so a root from an earlier beginSession never matches, even when
     * it is the same directory.
     */
    private static boolean isCurrentSession(long generation, File root) {
        return generation == SESSION_GENERATION.get()
                && root != null && root == sessionRoot;
    }

    /**
     * A missing token, after cleanupPlayer, makes every earlier task and permit of that player
     * stale.
     */
    private static boolean isCurrentPlayerSession(UUID playerId, long token) {
        Long current = PLAYER_SESSION_TOKENS.get(playerId);
        return current != null && current.longValue() == token;
    }

    /**
     * Discards all state owned by one player. The session token is cleared first
     * so that send tasks still running treat themselves as stale.
     */
    public static void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;
        PLAYER_SESSION_TOKENS.remove(playerId);
        // Removing entries while iterating a ConcurrentHashMap key set is allowed and does not
        // throw.
        for (PlayerSessionKey key : REQUEST_WINDOWS.keySet()) {
            if (playerId.equals(key.playerId)) REQUEST_WINDOWS.remove(key);
        }
        for (PlayerSessionKey key : PLAYER_QUEUES.keySet()) {
            if (!playerId.equals(key.playerId)) continue;
            PlayerQueue queue = PLAYER_QUEUES.remove(key);
            if (queue == null) continue;
            // Permits of prepared deliveries are released here. Tasks already running release
            // their own permits when onSendTaskDone finds them stale.
            for (Delivery delivery : queue.deliveries) {
                if (delivery.permit != null) delivery.permit.release();
            }
        }
        // Works on a snapshot of the queue. A task is cancelled only if it was still queued and
        // removed, so a task that has started is not released twice.
        for (Runnable queuedTask : SEND_IO.getQueue().toArray(new Runnable[0])) {
            if (queuedTask instanceof PhotoSendTask
                    && playerId.equals(((PhotoSendTask) queuedTask).playerId)
                    && SEND_IO.remove(queuedTask)) {
                ((PhotoSendTask) queuedTask).cancel();
            }
        }
        // Drops buffers of uploads the player had started sending.
        Set<Long> active = PLAYER_ACTIVE_UPLOADS.remove(playerId);
        if (active != null) {
            for (Long activeId : active) UPLOAD_BUFFERS.remove(activeId);
        }
        // Authorizations the player never used are dropped here too, and their reserved quota is
        // returned.
        for (Map.Entry<Long, UploadAuthorization> entry : AUTHORIZED_UPLOADS.entrySet()) {
            if (!playerId.equals(entry.getValue().playerId)) continue;
            UploadAuthorization authorization = entry.getValue();
            if (AUTHORIZED_UPLOADS.remove(entry.getKey(), authorization)) {
                releaseQuota(authorization.reservation);
                UPLOAD_BUFFERS.remove(entry.getKey());
            }
        }
    }

    /**
     * Uses the canonical path, or the absolute path if resolving it throws.
     */
    private static File normalizeRoot(File root) {
        if (root == null) return null;
        try {
            return root.getCanonicalFile();
        } catch (IOException exception) {
            return root.getAbsoluteFile();
        }
    }

    // ---- Test-visible accounting and storage adapters ----

    public static String statsForTest() {
        // Quota values are copied under the lock so the three numbers are consistent with each
        // other.
        int files;
        long bytes;
        int reservedJobs;
        synchronized (QUOTA_LOCK) {
            files = storedPhotoFiles;
            bytes = storedPhotoBytes;
            reservedJobs = reservedUploadJobs;
        }
        int queued = 0;
        int waiting = 0;
        for (PlayerQueue queue : PLAYER_QUEUES.values()) {
            queued += queue.requests.size();
            for (Delivery delivery : queue.deliveries) {
                // Counts the chunks not yet sent from each prepared delivery.
                waiting += delivery.messages.size() - delivery.next;
            }
        }
        return "authorized uploads " + AUTHORIZED_UPLOADS.size()
                + ", upload buffers " + UPLOAD_BUFFERS.size()
                + ", pending saves " + PENDING_SAVES.size()
                + ", disk queue " + DISK_IO.getQueue().size()
                + ", requests queued " + queued
                + ", sends in flight " + GLOBAL_PENDING_SENDS.get()
                + ", chunks waiting " + waiting
                + ", stored " + files + " files (" + (bytes / 1024L) + " KB)"
                + ", reserved jobs " + reservedJobs;
    }

    public static boolean hasPhotoForTest(long photoId) {
        File root = sessionRoot;
        return root != null && new File(new File(root, "camera_photos"), photoId + ".jpg").isFile();
    }

    /**
     * Runs the same dimension check, sanitizing and file write as a real upload, but synchronously
     * and without authorization or reservation; the stored counters are updated directly.
     */
    public static boolean storeForTest(long photoId, byte[] data) {
        File root = sessionRoot;
        if (root == null || data == null || !PhotoImageValidator.hasAcceptableDimensions(data)) {
            return false;
        }
        byte[] clean = PhotoImageValidator.sanitizeUpload(data);
        if (clean == null || !savePhotoData(root, photoId, clean)) return false;
        synchronized (QUOTA_LOCK) {
            storedPhotoFiles++;
            storedPhotoBytes += clean.length;
        }
        return true;
    }

    /**
     * Returns null when there is no session or the file cannot be read.
     */
    public static byte[] readForTest(long photoId) {
        File root = sessionRoot;
        if (root == null) return null;
        try {
            return Files.readAllBytes(new File(new File(root, "camera_photos"), photoId + ".jpg").toPath());
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Per-player delivery state. requests holds waiting work in order, with queuedIds holding the
     * same ids. inFlightIds covers ids sent to SEND_IO or waiting as deliveries, and deliveries
     * holds prepared chunk lists in send order.
     */
    private static final class PlayerQueue {
        final PlayerSessionKey key;
        final ArrayDeque<QueuedRequest> requests = new ArrayDeque<QueuedRequest>();
        final Set<Long> queuedIds = new HashSet<Long>();
        final Set<Long> inFlightIds = new HashSet<Long>();
        final ArrayDeque<Delivery> deliveries = new ArrayDeque<Delivery>();
        PlayerQueue(PlayerSessionKey key) { this.key = key; }
    }

    /**
     * notBeforeNanos starts at construction time, so a new request is due immediately; drain and
     * onSendTaskDone push it forward for retries.
     */
    private static final class QueuedRequest {
        final long photoId; int retries; long notBeforeNanos;
        QueuedRequest(long photoId) { this.photoId = photoId; this.notBeforeNanos = System.nanoTime(); }
    }

    /**
     * next is the index of the next message to send; permit is null for not-found replies built by
     * drain.
     */
    private static final class Delivery {
        final long photoId; final SendPermit permit; final List<MessageDownloadPhotoChunk> messages; int next;
        Delivery(long photoId, SendPermit permit, List<MessageDownloadPhotoChunk> messages) {
            this.photoId = photoId; this.permit = permit; this.messages = messages;
        }
    }

    /**
     * One background read of one photo for one player token. Its result always goes back through
     * onSendTaskDone unless scheduling fails or it is cancelled.
     */
    private static final class PhotoSendTask implements Runnable {
        final long photoId; final UUID playerId; final long playerToken; final long generation; final File root; final SendPermit permit; volatile boolean retry;
        PhotoSendTask(long photoId, UUID playerId, long playerToken, long generation, File root, SendPermit permit) {
            this.photoId = photoId; this.playerId = playerId; this.playerToken = playerToken; this.generation = generation; this.root = root; this.permit = permit;
        }
        @Override public void run() {
            List<MessageDownloadPhotoChunk> messages = null;
            try {
                // Skip the disk read when the session or player session is no longer current.
                if (isCurrent()) messages = loadPhoto(this);
            } catch (RuntimeException exception) {
                OnePointSevenMod.LOG.error("Failed to prepare photo " + photoId + " for delivery", exception);
            }
            // Copied into finals so the scheduled lambda captures the values seen on this thread.
            final List<MessageDownloadPhotoChunk> result = messages;
            final boolean retryLater = retry;
            try {
                // Results are handed to the server thread, where the queue's deques are changed.
                ServerThreadUtil.addScheduledTask(() -> onSendTaskDone(this, result, retryLater));
            } catch (IllegalStateException serverStopped) {
                // The server no longer accepts scheduled tasks; give the send slot back.
                permit.release();
            }
        }
        /**
         * Used only for a task removed from the executor queue before it ran.
         */
        void cancel() { permit.release(); }
        boolean isCurrent() {
            return ServerPhotoManager.isCurrentSession(generation, root)
                    && ServerPhotoManager.isCurrentPlayerSession(playerId, playerToken);
        }
    }

    /**
     * A send slot counted both per player and globally. The compare-and-set makes release
     * idempotent, so releases from cleanup, cancel and finish can overlap.
     */
    private static final class SendPermit {
        final PlayerSessionKey key; final long generation; final AtomicBoolean released = new AtomicBoolean();
        SendPermit(PlayerSessionKey key, long generation) { this.key = key; this.generation = generation; }
        void release() { if (released.compareAndSet(false, true)) ServerPhotoManager.releaseSend(key, generation); }
        /**
         * Matches only when the session generation and the player's current token both still equal
         * those recorded at reservation.
         */
        boolean isCurrent() {
            return generation == SESSION_GENERATION.get()
                    && ServerPhotoManager.isCurrentPlayerSession(key.playerId, key.token);
        }
    }

    /**
     * Binds an authorized photo id to its player, a nanoTime deadline, a generation and the quota
     * reservation to settle.
     */
    private static final class UploadAuthorization {
        final UUID playerId;
        final long expiresAt;
        final long generation;
        final QuotaReservation reservation;
        UploadAuthorization(UUID playerId, long expiresAt, long generation,
                            QuotaReservation reservation) {
            this.playerId = playerId;
            this.expiresAt = expiresAt;
            this.generation = generation;
            this.reservation = reservation;
        }
    }

    /**
     * bytes and active are read and written only under QUOTA_LOCK.
     */
    private static final class QuotaReservation {
        final long generation; int bytes; boolean active = true;

        QuotaReservation(long generation, int bytes) {
            this.generation = generation; this.bytes = bytes;
        }
    }

    /**
     * Fields are changed only while synchronized on the window itself.
     */
    private static final class RequestWindow {
        long startedAt; int count;
        RequestWindow(long startedAt) { this.startedAt = startedAt; }
    }

    /**
     * Composite per-player identity for the session maps. A changed token allows
     * a newly-created state object to coexist with delayed cleanup from an old one.
     */
    private static final class PlayerSessionKey {
        final UUID playerId;
        final long token;

        PlayerSessionKey(UUID playerId, long token) {
            this.playerId = playerId;
            this.token = token;
        }

        @Override public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof PlayerSessionKey)) return false;
            PlayerSessionKey other = (PlayerSessionKey) object;
            return token == other.token && playerId.equals(other.playerId);
        }

        @Override public int hashCode() {
            // Combines the player hash with both halves of the token.
            return 31 * playerId.hashCode() + (int) (token ^ (token >>> 32));
        }
    }

    /**
     * Generation-scoped photo id used in PENDING_SAVES.
     */
    private static final class PhotoSessionKey {
        final long generation; final long photoId;
        PhotoSessionKey(long generation, long photoId) { this.generation = generation; this.photoId = photoId; }
        @Override public boolean equals(Object object) {
            if (this == object) return true; if (!(object instanceof PhotoSessionKey)) return false;
            PhotoSessionKey other = (PhotoSessionKey) object;
            return generation == other.generation && photoId == other.photoId;
        }
        /**
         * Folds the high 32 bits into the low bits of the combined value.
         */
        @Override public int hashCode() { long value = generation * 31L + photoId; return (int) (value ^ (value >>> 32)); }
    }
}
