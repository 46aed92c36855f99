package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.PhotoImageValidator;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.network.MessageDownloadPhotoChunk;
import com.talvatra.mc17101.network.MessageRequestPhoto;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;

/** Client-side photo cache and texture registry. */
public final class ClientPhotoManager {

    // ═══════════════════════════════════════════════════════════════════════
    // TEXTURE REGISTRY
    // ═══════════════════════════════════════════════════════════════════════

    private static final Map<Long, TextureEntry> PHOTO_TEXTURES = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Guards PHOTO_TEXTURES and cachedTexturePixels. The map is access-ordered, so even get()
     * reorders it, and every access, reads included, must hold this lock.
     */
    private static final Object TEXTURE_LOCK = new Object();
    private static final int MAX_CACHED_TEXTURES = 256;
    /**
     * 8192 * 8192 = 67,108,864 pixels in total across all registered textures.
     */
    private static final long MAX_CACHED_TEXTURE_PIXELS = 8192L * 8192L;
    private static final long RECENT_USE_GRACE_NANOS = 3_000_000_000L;
    // No new photos are loaded once this many textures are registered.
    private static final int HARD_CAP_TEXTURES = MAX_CACHED_TEXTURES + 128;
    /**
     * 2048 * 2048 = 4,194,304 pixels uploaded per tick at most, apart from the one entry that
     * crosses the limit.
     */
    private static final long MAX_UPLOAD_PIXELS_PER_TICK = 2048L * 2048L;
    private static long cachedTexturePixels;
    private static final AtomicInteger TEXTURE_SEQUENCE = new AtomicInteger();
    private static final String PHOTO_DIR = "mc17101/photos";
    /**
     * 512 MiB triggers a prune down to 384 MiB.
     */
    private static final long CACHE_MAX_BYTES       = 512L * 1024 * 1024;
    private static final long CACHE_TRIM_TO_BYTES   = 384L * 1024 * 1024;
    /**
     * Only touched on the single DISK_IO thread. clear() does not reset it, so pruning runs at
     * most once per process.
     */
    private static boolean cachePruned;

    private static final class TextureEntry {
        final ResourceLocation location;
        final long pixels;
        long lastUsedNanos;

        TextureEntry(ResourceLocation location, long pixels) {
            this.location = location;
            this.pixels = pixels;
            this.lastUsedNanos = System.nanoTime();
        }
    }

    // Download buffer: photoId -> chunk array indexed by chunkIndex
    private static final Map<Long, byte[][]> downloadBuffers = new ConcurrentHashMap<>();
    // Photos requested from the server and still awaiting their data
    private static final Set<Long> pendingRequests = ConcurrentHashMap.newKeySet();
    // Prevents concurrent decode+save for a photo already being processed
    private static final Set<Long> downloadsProcessing = ConcurrentHashMap.newKeySet();
    private static final Set<Long> diskLoadsInFlight = ConcurrentHashMap.newKeySet();
    // Server requests queued from the disk thread, sent on the next client tick.
    private static final ConcurrentLinkedQueue<Long> networkRequestsToSend = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger sessionGeneration = new AtomicInteger();

    // Request timestamps for timeout detection (photoId -> epoch millis)
    private static final Map<Long, Long> requestTimestamps = new ConcurrentHashMap<>();
    // photoId -> retry-after epoch millis for photos that are known to be
    // missing or could not be fetched.
    private static final Map<Long, Long> missingPhotoUntil = new ConcurrentHashMap<>();
    /**
     * 300,000 ms, which is five minutes.
     */
    private static final long MISSING_RETRY_MS = 5L * 60L * 1000L;
    // Backoff after all request attempts for a photo have been used up, so
    // repeated render calls cannot keep re-requesting it.
    private static final long GIVE_UP_RETRY_MS = 30_000L;
    // Consecutive network attempts per photo; once exhausted the photo is
    // treated as missing so the render loop stops re-requesting it forever.
    private static final Map<Long, Integer> requestAttempts = new ConcurrentHashMap<>();
    private static final int MAX_REQUEST_ATTEMPTS = 5;

    // photoId -> epoch millis before which a texture evicted by the LRU trim
    // loop is not loaded again, so eviction and reload cannot thrash.
    private static final Map<Long, Long> evictionReloadAfter = new ConcurrentHashMap<>();
    private static final long EVICTION_RELOAD_BACKOFF_MS = 10_000L;

    /**
     * Expired entries are removed lazily on lookup.
     */
    private static boolean isKnownMissing(long photoId) {
        Long until = missingPhotoUntil.get(photoId);
        if (until == null) return false;
        if (System.currentTimeMillis() >= until) {
            missingPhotoUntil.remove(photoId);
            return false;
        }
        return true;
    }

    private static void markMissing(long photoId) {
        markMissing(photoId, MISSING_RETRY_MS);
    }

    private static void markMissing(long photoId, long ttlMillis) {
        missingPhotoUntil.put(photoId, System.currentTimeMillis() + ttlMillis);
        requestAttempts.remove(photoId);
        STAT_MARKED_MISSING.incrementAndGet();
    }

    /**
     * Long.MAX_VALUE never expires in isKnownMissing. Only clear() or a later successful decode
     * removes the entry.
     */
    private static void markUndecodable(long photoId) {
        missingPhotoUntil.put(photoId, Long.MAX_VALUE);
        requestAttempts.remove(photoId);
        STAT_MARKED_MISSING.incrementAndGet();
    }

    private static boolean isEvictionCoolingDown(long photoId) {
        Long retryAfter = evictionReloadAfter.get(photoId);
        if (retryAfter == null) return false;
        if (System.currentTimeMillis() >= retryAfter) {
            // Two-argument remove, so a newer backoff written concurrently is kept.
            evictionReloadAfter.remove(photoId, retryAfter);
            return false;
        }
        return true;
    }

    private static final class PhotoData {
        final long photoId;
        final BufferedImage image;
        final int generation;
        final long pixels;

        PhotoData(long photoId, BufferedImage image, int generation, long pixels) {
            this.photoId = photoId;
            this.image = image;
            this.generation = generation;
            this.pixels = pixels;
        }
    }

    private static final ConcurrentLinkedQueue<PhotoData> texturesToLoad =
        new ConcurrentLinkedQueue<>();
    private static final AtomicLong queuedTexturePixels = new AtomicLong();
    private static final long MAX_QUEUED_TEXTURE_PIXELS = 8192L * 8192L; // one maximum-size image as headroom

    private static final ConcurrentLinkedQueue<ResourceLocation> texturesToDelete =
        new ConcurrentLinkedQueue<>();

    /**
     * The per-chunk limits allow 100 * 26,000 = 2,600,000 bytes. That is more than this cap, so
     * the assembled size is checked separately.
     */
    private static final int MAX_DOWNLOAD_SIZE = 1_200_000;
    private static final int MAX_CHUNK_BYTES = 26_000;
    private static final int MAX_CHUNK_COUNT = 100;
    private static final int MAX_PENDING_REQUESTS = 32;
    private static final long REQUEST_TIMEOUT_MS = 10_000L;
    private static final int CLEANUP_TICK_INTERVAL = 100;
    /**
     * A single thread serializes disk reads, decodes and saves. pruneCacheOnce relies on this for
     * its unsynchronized flag.
     */
    private static final ExecutorService DISK_IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mc17101-client-photo-disk");
        thread.setDaemon(true);
        return thread;
    });

    private static int tickCounter = 0;

    // ── Diagnostic counters ────────────────────────────────────────────────
    private static final AtomicInteger STAT_REQUESTS_SENT = new AtomicInteger();   // packets sent to server
    private static final AtomicInteger STAT_DOWNLOADS    = new AtomicInteger();   // photos fully downloaded from server
    private static final AtomicInteger STAT_DISK_HITS    = new AtomicInteger();   // photos found in the local cache
    private static final AtomicInteger STAT_REGISTERED   = new AtomicInteger();   // textures added to the registry
    private static final AtomicInteger STAT_EVICTED      = new AtomicInteger();   // textures evicted by the LRU trim loop
    private static final AtomicInteger STAT_MARKED_MISSING = new AtomicInteger(); // photos marked missing

    /** Returns the local cache file for a photo. */
    private static File photoFile(long photoId) {
        return new File(Minecraft.func_71410_x().field_71412_D,
                PHOTO_DIR + "/photo_" + photoId + ".png");
    }

    /** Read cache, validate dimensions and decode off the client thread. */
    private static BufferedImage loadPhotoFromDisk(long photoId) {
        File localFile = photoFile(photoId);
        // Zero-length and oversized files are skipped without decoding.
        if (!localFile.isFile() || localFile.length() <= 0 || localFile.length() > MAX_DOWNLOAD_SIZE) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(localFile.toPath());
            byte[] clean = PhotoImageValidator.sanitizeForDecode(data);
            if (clean == null || !PhotoImageValidator.hasAcceptableDimensions(clean)) return null;
            // Keep ImageIO from caching to disk while decoding.
            ImageIO.setUseCache(false);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(clean));
            if (img != null) return img;
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Could not load photo from disk: " + photoId, e);
        }
        return null;
    }

    /** Returns the photo texture or null. Touches the LRU order. */
    public static ResourceLocation getPhotoTexture(long photoId) {
        synchronized (TEXTURE_LOCK) {
            TextureEntry entry = PHOTO_TEXTURES.get(photoId);
            if (entry == null) return null;
            entry.lastUsedNanos = System.nanoTime();
            return entry.location;
        }
    }

    /**
     * Loads a photo from the local cache or requests it from the server.
     * May be called every frame: bounds are checked before any queueing or
     * disk I/O is attempted.
     */
    public static void requestPhotoIfMissing(long photoId) {
        // Check if already cached
        if (getPhotoTexture(photoId) != null) return;

        // Known to be missing; do not spam requests
        if (isKnownMissing(photoId)) return;
        if (isEvictionCoolingDown(photoId)) return;

        // Check if already downloading
        if (downloadsProcessing.contains(photoId)) return;
        if (diskLoadsInFlight.contains(photoId)) return;

        if (pendingRequests.contains(photoId)) {
            Long ts = requestTimestamps.get(photoId);
            if (ts != null && System.currentTimeMillis() - ts < REQUEST_TIMEOUT_MS) {
                return;
            }
        }

        // Linear scan. The queue stays small because of the pixel budget.
        for (PhotoData pending : texturesToLoad) {
            if (pending.photoId == photoId) return;
        }
        // The queue is full, so a later frame retries.
        if (queuedTexturePixels.get() >= MAX_QUEUED_TEXTURE_PIXELS) return;
        synchronized (TEXTURE_LOCK) {
            if (PHOTO_TEXTURES.size() >= HARD_CAP_TEXTURES) return;
        }
        // Uses the request limit to cap concurrent disk loads as well.
        if (diskLoadsInFlight.size() >= MAX_PENDING_REQUESTS) return;

        File localFile = photoFile(photoId);
        if (localFile.exists()) {
            // add() returns false if another frame already submitted this load.
            if (diskLoadsInFlight.add(photoId)) {
                final int generation = sessionGeneration.get();
                DISK_IO.submit(() -> {
                    try {
                        BufferedImage image = loadPhotoFromDisk(photoId);
                        // Results from before a clear() are discarded.
                        if (generation != sessionGeneration.get()) return;
                        if (image != null) {
                            STAT_DISK_HITS.incrementAndGet();
                            queueTexture(photoId, image, generation);
                        } else {
                            // Attempt one network recovery without retrying
                            // the corrupt cache on every frame.
                            if (!localFile.delete() && localFile.exists()) {
                                OnePointSevenMod.LOG.warn("Could not delete corrupt cached photo {}", photoId);
                            }
                            networkRequestsToSend.add(photoId);
                        }
                    } finally {
                        // Runs even if loading throws, so the photo does not stay blocked.
                        diskLoadsInFlight.remove(photoId);
                    }
                });
            }
        } else {
            // Local copy absent — request chunks from server
            requestFromServer(photoId);
        }
    }

    /**
     * Returns false without queueing when the headroom is used up, and the callers leave the photo
     * requestable. For example, with the 67,108,864-pixel budget, four 4096x4096 images
     * (16,777,216 each) fill it.
     */
    private static boolean queueTexture(long photoId, BufferedImage image, int generation) {
        if (image == null || generation != sessionGeneration.get()) return false;
        long pixels = (long) image.getWidth() * image.getHeight();
        // Reserve queued pixels atomically before retaining the image.
        if (pixels <= 0 || pixels > MAX_QUEUED_TEXTURE_PIXELS) return false;
        // CAS loop, so concurrent reservations can never push the total past
        // MAX_QUEUED_TEXTURE_PIXELS.
        for (;;) {
            long current = queuedTexturePixels.get();
            if (current + pixels > MAX_QUEUED_TEXTURE_PIXELS) return false;
            if (queuedTexturePixels.compareAndSet(current, current + pixels)) break;
        }
        texturesToLoad.offer(new PhotoData(photoId, image, generation, pixels));
        return true;
    }

    private static void releaseQueuedPixels(long pixels) {
        // Clamp the counter back to zero if it went negative.
        long remaining = queuedTexturePixels.addAndGet(-pixels);
        // Only resets if no other thread changed the counter in between.
        if (remaining < 0L) queuedTexturePixels.compareAndSet(remaining, 0L);
    }

    private static void requestFromServer(long photoId) {
        // Double-check we haven't already got it from another thread
        if (getPhotoTexture(photoId) != null) return;
        if (isKnownMissing(photoId)) return;
        if (isEvictionCoolingDown(photoId)) return;
        if (downloadsProcessing.contains(photoId)) return;

        // The request timed out. Drop the partial chunks and resend from scratch.
        if (pendingRequests.contains(photoId)) {
            // If a request is already active, do not spam duplicates
            Long ts = requestTimestamps.get(photoId);
            if (ts != null && System.currentTimeMillis() - ts < REQUEST_TIMEOUT_MS) {
                return;
            }
            pendingRequests.remove(photoId);
            downloadBuffers.remove(photoId);
        }

        if (pendingRequests.size() >= MAX_PENDING_REQUESTS) return;

        // merge increments before the comparison. Five requests go out, and the sixth call backs
        // off for GIVE_UP_RETRY_MS. The counter resets on markMissing or a successful decode.
        if (requestAttempts.merge(photoId, 1, Integer::sum) > MAX_REQUEST_ATTEMPTS) {
            // Too many attempts: back off for a while instead of repeating
            // the same request every frame.
            markMissing(photoId, GIVE_UP_RETRY_MS);
            requestTimestamps.remove(photoId);
            return;
        }

        // Record pending request for timeout tracking
        pendingRequests.add(photoId);
        requestTimestamps.put(photoId, System.currentTimeMillis());
        STAT_REQUESTS_SENT.incrementAndGet();
        NetworkHandler.sendToServer(new MessageRequestPhoto(photoId));
    }

    /** Handles one downloaded photo chunk from the server. */
    public static void receiveDownloadChunk(MessageDownloadPhotoChunk msg) {
        long id = msg.photoId;

        if (downloadsProcessing.contains(id)) return;

        // Server returns totalChunks = 0 when no photo exists
        if (msg.totalChunks == 0) {
            // Only a pending request is marked missing, so an unsolicited empty reply changes
            // nothing.
            if (pendingRequests.remove(id)) {
                requestTimestamps.remove(id);
                downloadBuffers.remove(id);
                markMissing(id);
            }
            return;
        }
        if (msg.totalChunks < 0 || msg.totalChunks > MAX_CHUNK_COUNT
                || msg.chunkIndex < 0 || msg.chunkIndex >= msg.totalChunks) return;
        if (msg.data == null || msg.data.length > MAX_CHUNK_BYTES) return;
        if (!pendingRequests.contains(id)) return;

        // If a buffer already exists with a different chunk count, the length check below drops
        // this chunk. The result is null when the buffer was removed concurrently.
        downloadBuffers.putIfAbsent(id, new byte[msg.totalChunks][]);
        byte[][] chunks = downloadBuffers.get(id);
        if (chunks == null || chunks.length != msg.totalChunks) return;
        // Duplicate chunks keep the first copy.
        if (chunks[msg.chunkIndex] == null) chunks[msg.chunkIndex] = msg.data;

        // Update timestamp so timeout detection stays current
        requestTimestamps.put(id, System.currentTimeMillis());

        // Check if all chunks have arrived — do not assume they arrive in order
        boolean complete = true;
        // At most 100 * 26,000 = 2,600,000, so an int cannot overflow.
        int totalSize = 0;
        for (byte[] chunk : chunks) {
            if (chunk == null) {
                complete = false;
                continue;
            }
            totalSize += chunk.length;
        }
        // Aborted without marking missing. A later call re-requests it, and requestAttempts bounds
        // those retries.
        if (totalSize > MAX_DOWNLOAD_SIZE) {
            downloadBuffers.remove(id);
            pendingRequests.remove(id);
            requestTimestamps.remove(id);
            return;
        }

        if (complete) {
            // Join the chunks into one flat array.
            byte[] fullData = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, fullData, offset, chunk.length);
                offset += chunk.length;
            }
            downloadBuffers.remove(id);
            // Reject unacceptable dimensions before the costlier
            // decode/registration path.
            if (!PhotoImageValidator.hasAcceptableDimensions(fullData)) {
                pendingRequests.remove(id);
                requestTimestamps.remove(id);
                markMissing(id);
                return;
            }

            // Mark as processing to prevent duplicate decode work
            if (!downloadsProcessing.add(id)) return;

            STAT_DOWNLOADS.incrementAndGet();
            final int generation = sessionGeneration.get();
            try {
                DISK_IO.execute(() -> {
                    // Once the image is queued, downloadsProcessing stays set until onClientTick
                    // uploads or discards it. This blocks duplicate requests during that gap.
                    boolean queuedForUpload = false;
                    try {
                        // Sanitize the received payload before decoding it.
                        byte[] clean = PhotoImageValidator.sanitizeForDecode(fullData);
                        // Keep ImageIO from caching to disk while decoding.
                        ImageIO.setUseCache(false);
                        BufferedImage image = clean == null ? null
                            : ImageIO.read(new ByteArrayInputStream(clean));
                        // A stale generation is not marked undecodable, because clear() may
                        // already have reset the missing map for the new session.
                        if (image == null || generation != sessionGeneration.get()) {
                            pendingRequests.remove(id);
                            requestTimestamps.remove(id);
                            if (generation == sessionGeneration.get()) markUndecodable(id);
                            return;
                        }
                        // Save to disk for later loads
                        savePhotoToDisk(id, clean);
                        missingPhotoUntil.remove(id);
                        requestAttempts.remove(id);
                        queuedForUpload = queueTexture(id, image, generation);
                        // A full queue is not treated as missing. The photo can be requested again
                        // later.
                        if (!queuedForUpload) {
                            pendingRequests.remove(id);
                            requestTimestamps.remove(id);
                        }
                    } catch (Exception decodeError) {
                        OnePointSevenMod.LOG.error("Failed to decode downloaded photo " + id, decodeError);
                        pendingRequests.remove(id);
                        requestTimestamps.remove(id);
                        if (generation == sessionGeneration.get()) markUndecodable(id);
                    } finally {
                        if (!queuedForUpload) downloadsProcessing.remove(id);
                    }
                });
            } catch (RuntimeException e) {
                downloadsProcessing.remove(id);
                pendingRequests.remove(id);
                requestTimestamps.remove(id);
                OnePointSevenMod.LOG.warn("Could not queue downloaded photo decode " + id, e);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Persistence Logic

    private static void savePhotoToDisk(long photoId, byte[] data) {
        try {
            File file = photoFile(photoId);
            File directory = file.getParentFile();
            directory.mkdirs();
            pruneCacheOnce(directory);
            // Written to a temporary file and then moved, so loadPhotoFromDisk never reads a
            // half-written photo. The fallback move is not atomic.
            File temporary = new File(directory, file.getName() + ".tmp");
            Files.write(temporary.toPath(), data);
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Failed to save downloaded photo to disk: " + photoId, e);
        }
    }

    private static void pruneCacheOnce(File directory) {
        if (cachePruned) return;
        cachePruned = true;
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return;
        long total = 0L;
        for (File file : files) total += file.length();
        if (total <= CACHE_MAX_BYTES) return;
        // Oldest modification time first. Leftover .tmp files are counted and deleted like any
        // other file.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= CACHE_TRIM_TO_BYTES) break;
            // Length is read before deleting. A failed delete leaves the total unchanged.
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    // -----------------------------------------------------------------------

    private static ResourceLocation registerPhotoTexture(long photoId, BufferedImage image) {
        long pixels = (long) image.getWidth() * image.getHeight();
        if (pixels <= 0 || pixels > MAX_CACHED_TEXTURE_PIXELS) return null;
        TextureManager tm = Minecraft.func_71410_x().func_110434_K();
        // Each registration gets a fresh location, so a previous entry for the
        // same photoId stays valid until the replacement texture has loaded.
        ResourceLocation loc = new ResourceLocation("mc17101",
            "photo/" + Long.toHexString(photoId) + "/" + TEXTURE_SEQUENCE.incrementAndGet());
        // A false result leaves the registry untouched and returns null.
        if (!tm.func_110579_a(loc, new PhotoTexture(image))) return null;
        STAT_REGISTERED.incrementAndGet();
        synchronized (TEXTURE_LOCK) {
            // The new entry goes to the tail with a fresh timestamp, so the eviction pass below
            // never removes it. The replaced texture is deleted right away.
            TextureEntry old = PHOTO_TEXTURES.put(photoId, new TextureEntry(loc, pixels));
            evictionReloadAfter.remove(photoId);
            cachedTexturePixels += pixels;
            if (old != null) {
                cachedTexturePixels -= old.pixels;
                ClientTextureUtil.deleteAndForget(tm, old.location);
            }

            // Evict eldest textures to keep the map bounded
            Iterator<Map.Entry<Long, TextureEntry>> it = PHOTO_TEXTURES.entrySet().iterator();
            long now = System.nanoTime();
            while ((PHOTO_TEXTURES.size() > MAX_CACHED_TEXTURES
                    || cachedTexturePixels > MAX_CACHED_TEXTURE_PIXELS) && it.hasNext()) {
                Map.Entry<Long, TextureEntry> eldestEntry = it.next();
                TextureEntry eldest = eldestEntry.getValue();
                if (now - eldest.lastUsedNanos < RECENT_USE_GRACE_NANOS) {
                    break;
                }
                long evictedPhotoId = eldestEntry.getKey();
                it.remove();
                STAT_EVICTED.incrementAndGet();
                cachedTexturePixels -= eldest.pixels;
                ClientTextureUtil.deleteAndForget(tm, eldest.location);
                // Stops the next frame from reloading the photo immediately and evicting something
                // else.
                evictionReloadAfter.put(evictedPhotoId,
                    System.currentTimeMillis() + EVICTION_RELOAD_BACKOFF_MS);
            }
        }
        return loc;
    }

    /**
     * Registers the texture for a photo captured on this client.
     *
     * @return the texture location, or null if it could not be registered.
     */
    public static ResourceLocation registerCapturedPhoto(long photoId, BufferedImage image) {
        return registerPhotoTexture(photoId, image);
    }

    /** Test hook for render cache behavior. */
    public static int textureCountForTest() {
        synchronized (TEXTURE_LOCK) {
            return PHOTO_TEXTURES.size();
        }
    }

    /** Test hook: whether a texture is registered for the photo. */
    public static boolean isTextureLoadedForTest(long photoId) {
        synchronized (TEXTURE_LOCK) {
            return PHOTO_TEXTURES.containsKey(photoId);
        }
    }

    /**
     * Deletion is queued for the next client tick instead of running here.
     */
    public static void forgetForTest(long photoId) {
        synchronized (TEXTURE_LOCK) {
            TextureEntry entry = PHOTO_TEXTURES.remove(photoId);
            if (entry != null) {
                cachedTexturePixels -= entry.pixels;
                texturesToDelete.add(entry.location);
            }
        }
        File local = photoFile(photoId);
        if (!local.delete() && local.exists()) {
            OnePointSevenMod.LOG.warn("Could not delete cached photo {}", photoId);
        }
    }

    /** Test/diagnostic counter; not part of player-facing runtime behavior. */
    public static int downloadsForTest() { return STAT_DOWNLOADS.get(); }

    /** Diagnostic string for manual measurement runs. */
    public static String statsForTest() {
        int textures; long pixels;
        synchronized (TEXTURE_LOCK) {
            textures = PHOTO_TEXTURES.size();
            pixels = cachedTexturePixels;
        }
        return "textures " + textures + " (" + pixels / 1000L + " kpx), pending requests " + pendingRequests.size()
                + ", disk loads " + diskLoadsInFlight.size() + ", processing " + downloadsProcessing.size()
                + ", queued textures " + texturesToLoad.size()
                + ", negative-cached " + missingPhotoUntil.size() + ", eviction backoff " + evictionReloadAfter.size()
                + "; sent " + STAT_REQUESTS_SENT.get() + ", downloads " + STAT_DOWNLOADS.get()
                + ", disk hits " + STAT_DISK_HITS.get() + ", registered " + STAT_REGISTERED.get()
                + ", evicted " + STAT_EVICTED.get() + ", marked missing " + STAT_MARKED_MISSING.get();
    }

    /** Invalidate decode/upload work started before a session boundary. */
    public static void invalidateSession() { sessionGeneration.incrementAndGet(); }

    /** Clear all cached photo data. */
    public static void clear() {
        // Bumped first, so disk and decode tasks already running see a mismatch and drop their
        // results. diskLoadsInFlight is left alone because those tasks clear it in their own
        // finally blocks.
        invalidateSession();
        synchronized (TEXTURE_LOCK) {
            for (TextureEntry entry : PHOTO_TEXTURES.values()) {
                texturesToDelete.add(entry.location);
            }
            PHOTO_TEXTURES.clear();
            cachedTexturePixels = 0;
        }
        downloadBuffers.clear();
        pendingRequests.clear();
        downloadsProcessing.clear();
        requestTimestamps.clear();
        PhotoData pending;
        while ((pending = texturesToLoad.poll()) != null) {
            // Returns each drained entry's reservation so the counter ends at zero.
            releaseQueuedPixels(pending.pixels);
        }
        networkRequestsToSend.clear();
        missingPhotoUntil.clear();
        requestAttempts.clear();
        evictionReloadAfter.clear();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // END only, so the work below runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;

        Long requestId;
        // Requests queued by the disk thread are sent from the client tick.
        while ((requestId = networkRequestsToSend.poll()) != null) {
            requestFromServer(requestId);
        }

        ResourceLocation toDelete;
        while ((toDelete = texturesToDelete.poll()) != null) {
            ClientTextureUtil.deleteAndForget(
                Minecraft.func_71410_x().func_110434_K(), toDelete);
        }

        long uploadedPixels = 0L;
        PhotoData data;
        // The budget is checked before polling. One large image can exceed it, so an 8192x8192
        // photo still uploads in a single tick.
        while (uploadedPixels < MAX_UPLOAD_PIXELS_PER_TICK
                && (data = texturesToLoad.poll()) != null) {
            // Released before the generation check, so discarded entries also return their
            // reserved pixels.
            releaseQueuedPixels(data.pixels);
            if (data.generation != sessionGeneration.get()) {
                downloadsProcessing.remove(data.photoId);
                continue;
            }
            try {
                // Cleared before registering so a failed upload does not leave a stale pending
                // request.
                pendingRequests.remove(data.photoId);
                requestTimestamps.remove(data.photoId);
                // TEXTURES MUST BE CREATED HERE (Main Thread)
                registerPhotoTexture(data.photoId, data.image);
                uploadedPixels += data.pixels;
            } catch (Exception e) {
                OnePointSevenMod.LOG.error("Failed to upload photo texture " + data.photoId, e);
            } finally {
                // Always cleared, even when registration returns null or throws.
                downloadsProcessing.remove(data.photoId);
            }
        }

        // Periodic cleanup
        if (tickCounter % CLEANUP_TICK_INTERVAL == 0) {
            // Clean up stale requests (timeout) and orphaned chunk buffers
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<Long, Long>> it = requestTimestamps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> entry = it.next();
                // Hard limit of 30 s. Between REQUEST_TIMEOUT_MS (10 s) and this, a new
                // requestPhotoIfMissing call replaces the request instead.
                if (now - entry.getValue() > 30_000) {
                    pendingRequests.remove(entry.getKey());
                    downloadBuffers.remove(entry.getKey());
                    it.remove();
                    // Not re-queued here; a later requestPhotoIfMissing call requests it again
                }
            }
            // ConcurrentHashMap iteration tolerates removal. Two-argument remove keeps any backoff
            // updated meanwhile.
            for (Map.Entry<Long, Long> entry : evictionReloadAfter.entrySet()) {
                if (now >= entry.getValue()) {
                    evictionReloadAfter.remove(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
