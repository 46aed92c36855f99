/*
 * Keeps one client model per canvas id, loads it from a disk cache file or from chunked server
 * data, then applies the server's numbered op stream so the model's seq advances one step at a
 * time. canvasFor creates models on demand and starts their loads; disk reads, PNG decoding and
 * cache writes run on one daemon thread and post closures to RESULTS. onClientTick drains those
 * closures, runs deferred resyncs, retries stalled requests and, every 100th tick, evicts idle or
 * excess models. bind creates each GL texture lazily and uploads the full image or only the dirty
 * rectangle. invalidateSession and clear bump GENERATION so background work started earlier throws
 * its result away.
 */
package com.talvatra.mc17101.client.canvas;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.client.gui.GuiCanvasPainter;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.network.MessageCanvasData;
import com.talvatra.mc17101.network.MessageCanvasOp;
import com.talvatra.mc17101.network.MessageCanvasOpen;
import com.talvatra.mc17101.network.MessageCanvasRequest;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * Client side of the canvas stack: one {@link ClientCanvas} per canvas in view, the op
 * stream kept in lock-step with the server by sequence, the on-disk cache, and the GL
 * textures that paintings render from.
 *
 * <p>Everything here runs on the client thread. The only off-thread work is disk I/O
 * (cache reads/writes and PNG decoding and encoding), and results come back through
 * {@link #RESULTS}, which the client tick drains — so textures are only ever touched on
 * the GL thread and nothing below needs per-canvas locking.
 */
@SideOnly(Side.CLIENT)
public final class ClientCanvasManager {

    /**
     * Only onClientTick is an instance method and every other member is static, so this single
     * instance exists to carry that event subscriber.
     */
    public static final ClientCanvasManager INSTANCE = new ClientCanvasManager();

    /**
     * Resolved against the directory in cacheFile; each entry is named after its canvas id with a
     * .bin suffix.
     */
    private static final String CACHE_DIR = "mc17101/canvases";
    /**
     * First int of every cache file header; readCache treats a file whose first int differs as a
     * miss.
     */
    private static final int CACHE_MAGIC = 1112818243;
    /** Soft cap on live canvas entries; above it the least recently used are evicted. */
    private static final int MAX_TEXTURES = 96;
    /** Idle longer than this and the entry drops (and loads again on next view). */
    private static final long IDLE_EVICT_NANOS = 120_000_000_000L;
    /** Over the entry cap, only entries idle at least this long are evicted. */
    private static final long RECENT_USE_GRACE_NANOS = 3_000_000_000L;
    /** A sent request with no reply yet gives up and asks again. */
    private static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;
    /**
     * After this many sent requests with no finished load, requestFromServer stops sending and
     * starts the give-up backoff below.
     */
    private static final int MAX_REQUEST_ATTEMPTS = 5;
    /**
     * Once this backoff has passed, the tick loop clears it and sends a fresh request with the
     * attempt count back at zero.
     */
    private static final long GIVE_UP_BACKOFF_NANOS = 60_000_000_000L;
    /**
     * Minimum gap between two reloads started by runResync for one canvas; a flag raised sooner
     * waits for a later tick.
     */
    private static final long RESYNC_COOLDOWN_NANOS = 2_000_000_000L;
    /**
     * Explicit mipmap regeneration runs at most this often per canvas, and only in mipmap mode 2.
     */
    private static final long MIP_INTERVAL_NANOS = 250_000_000L;
    /**
     * Verified pixels are re-encoded into the cache at most this often per canvas.
     */
    private static final long CACHE_WRITE_INTERVAL_NANOS = 30_000_000_000L;
    /** Bound on the chunk count a server can ask us to reassemble. */
    private static final int MAX_CHUNK_COUNT = 100;
    /**
     * Cap on the summed size of reassembled chunks; readCache also uses it, plus the 16-byte
     * header, as the largest file it will read.
     */
    private static final int MAX_DOWNLOAD_BYTES = 2_000_000;
    /** A remote player whose stroke is still open after this long is presumed gone. */
    private static final long REMOTE_STROKE_TIMEOUT_NANOS = 10_000_000_000L;
    /**
     * When the cache directory totals more than this, the oldest files are deleted until it is at
     * or below the trim target on the next line, leaving headroom so a single new entry does not
     * push it straight back over.
     */
    private static final long CACHE_MAX_BYTES = 256L * 1024 * 1024;
    private static final long CACHE_TRIM_TO_BYTES = 192L * 1024 * 1024;

    /** Live canvas models by canvas id. GL thread only. */
    private static final Map<Long, ClientCanvas> CANVASES = new HashMap<>();
    /** Completed background work, drained on the client tick. */
    private static final ConcurrentLinkedQueue<Runnable> RESULTS = new ConcurrentLinkedQueue<>();
    /**
     * Each background job snapshots this before it starts; if it has changed by the time the job
     * finishes, the job drops its result.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Shared staging buffer for upload, sized for 512 × 512 pixels, so every region passed to
     * upload must fit within that many ints; it is only touched on the GL thread.
     */
    private static final java.nio.IntBuffer UPLOAD = BufferUtils.createIntBuffer(512 * 512);

    /**
     * A single thread runs disk jobs one at a time in submission order; as a daemon it does not
     * keep the JVM alive.
     */
    private static final ExecutorService DISK_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mc17101-client-canvas-disk");
        t.setDaemon(true);
        return t;
    });

    /** -1 unknown, 0 none (linear), 1 GL_GENERATE_MIPMAP (GL14), 2 glGenerateMipmap (GL30). */
    private static int mipmapMode = -1;
    /**
     * Incremented only on ticks where CANVASES is non-empty, so eviction runs on every 100th such
     * tick.
     */
    private static int tickCounter;
    /**
     * Set by the first disk load, so the cache directory is pruned at most once per process.
     */
    private static boolean cachePruned;

    private ClientCanvasManager() {
    }

    /** The model for a rendered canvas. Creates a loading model on first sight. */
    public static ClientCanvas canvasFor(EntityCanvas entity) {
        // Reached on every render of a canvas entity, so this lookup is the hot path; the slow
        // branch runs only on first sight or after a size change.
        ClientCanvas canvas = CANVASES.get(entity.canvasId());
        // A size change means the model and its texture no longer fit, so the old model's texture
        // and strokes are freed and a fresh model replaces it under the same id.
        if (canvas == null
                || canvas.width != entity.pixelWidth() || canvas.height != entity.pixelHeight()) {
            if (canvas != null) {
                drop(canvas);
            }
            canvas = new ClientCanvas(entity.canvasId(), entity.pixelWidth(), entity.pixelHeight(),
                    entity.bottomColor());
            CANVASES.put(canvas.id, canvas);
            // These seeds must be set before startLoad, which reads them to choose between the
            // blank fast path and the cache entry at a given seq.
            canvas.lastKnownSavedSeq = entity.savedSeq();
            canvas.lastKnownPainted = entity.isPainted();
            startLoad(canvas);
        }
        // Refreshed on every call; eviction compares against this stamp.
        canvas.lastUsedNanos = System.nanoTime();
        // The entity also carries its canvas's saved seq: if it is ahead of ours, reload.
        int savedSeq = entity.savedSeq();
        boolean painted = entity.isPainted();
        // Captured before requestResync can raise the flag below. Example: seq 5, entity reports
        // 7, no reload pending, so a reload is flagged and lastKnownSavedSeq becomes 7; had a
        // checksum already raised it to 9, an entity still reporting 7 would not lower it.
        boolean resyncPending = canvas.resyncDue;
        // While loading, seq is -1, so this check is skipped rather than restarting a load already
        // in progress.
        if (!canvas.loading && savedSeq > canvas.seq) {
            requestResync(canvas);
        }
        // Remember what the entity reports, for the next load, unless a pending reload already
        // aims at a newer seq.
        if (!resyncPending || savedSeq > canvas.lastKnownSavedSeq) {
            canvas.lastKnownSavedSeq = savedSeq;
        }
        canvas.lastKnownPainted = painted;
        return canvas;
    }

    /** Binds the texture of a rendered canvas, uploading pending pixel changes. */
    public static boolean bindTexture(EntityCanvas entity) {
        return bind(canvasFor(entity));
    }

    /**
     * Must run on the GL thread; always returns true, after binding the texture and bringing it up
     * to date with the image.
     */
    public static boolean bind(ClientCanvas canvas) {
        // drop resets glId to -1, so this branch also recreates a texture for a model that lost
        // one.
        if (canvas.glId < 0) {
            canvas.glId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, canvas.glId);
            int mode = mipmapMode();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                    mode == 0 ? GL11.GL_LINEAR : GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (mode == 1) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
            }
            // Allocates full-size storage without data; fullUpload then fills it. BGRA with
            // UNSIGNED_INT_8_8_8_8_REV lets each int in pixels be read as 0xAARRGGBB.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, canvas.width, canvas.height,
                    0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (java.nio.ByteBuffer) null);
            canvas.fullUpload = true;
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, canvas.glId);
        }
        if (canvas.fullUpload) {
            canvas.fullUpload = false;
            // The whole image goes up anyway, so the dirty rectangle is taken and discarded;
            // otherwise the next bind would upload that region a second time.
            canvas.image.takeDirty();
            upload(canvas.image, 0, 0, canvas.width, canvas.height);
            canvas.mipDirty = true;
        } else {
            int[] dirty = canvas.image.takeDirty();
            if (dirty != null) {
                // takeDirty yields x, y, width and height in the order upload expects.
                upload(canvas.image, dirty[0], dirty[1], dirty[2], dirty[3]);
                canvas.mipDirty = true;
            }
        }
        long now = System.nanoTime();
        // Mode 1 regenerates levels on each upload by itself and mode 0 has no levels, so only
        // mode 2 needs this call; mipDirty stays set inside the interval, so a later bind finishes
        // the job.
        if (canvas.mipDirty && mipmapMode() == 2 && now - canvas.lastMipNanos > MIP_INTERVAL_NANOS) {
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            canvas.mipDirty = false;
            canvas.lastMipNanos = now;
            statMipmaps++;
        }
        return true;
    }

    private static int mipmapMode() {
        // Probed lazily on first use, on the GL thread; the result is cached for the process,
        // including the fallback 0 when the capability query throws.
        if (mipmapMode < 0) {
            try {
                mipmapMode = GLContext.getCapabilities().OpenGL30 ? 2
                        : GLContext.getCapabilities().OpenGL14 ? 1 : 0;
            } catch (RuntimeException ignored) {
                mipmapMode = 0;
            }
        }
        return mipmapMode;
    }

    private static void upload(CanvasImage image, int x, int y, int w, int h) {
        // Packs h rows of w pixels from the row-major image into one tight block. Example: x 10, y
        // 20, w 3, h 2 on a 64-wide image copies from offsets 1290 and 1354.
        UPLOAD.clear();
        for (int row = 0; row < h; row++) {
            UPLOAD.put(image.pixels, (y + row) * image.width + x, w);
        }
        UPLOAD.flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, w, h,
                GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, UPLOAD);
        statUploads++;
        statUploadPixels += (long) w * h;
    }

    // --- Loading -----------------------------------------------------------------

    private static void startLoad(ClientCanvas canvas) {
        // seq -1 marks the model as holding no stream position; ops arriving during the load are
        // queued in pending rather than applied.
        canvas.loading = true;
        canvas.seq = -1;
        // Ops and strokes from before this reload are discarded, since the loaded image will
        // supersede them.
        canvas.pending.clear();
        canvas.endRemoteStrokes();
        canvas.endLocalStroke();
        canvas.chunks = null;
        // Read and reset here so the distrust applies to this one load only.
        boolean distrustCache = canvas.distrustCache;
        canvas.distrustCache = false;
        // Never painted and saved seq 0 means there is nothing to fetch, so the model goes ready
        // at seq 0 with no disk or network work.
        if (!canvas.lastKnownPainted && canvas.lastKnownSavedSeq == 0) {
            canvas.image.fill(canvas.bottomColor);
            ready(canvas, 0);
            return;
        }
        // Values the disk thread needs are copied now so it does not read model fields the client
        // thread may change.
        int generation = GENERATION.get();
        int wantedSeq = canvas.lastKnownSavedSeq;
        java.io.File file = cacheFile(canvas.id);
        DISK_IO.execute(() -> {
            // Pruning runs before the first cache read, on the disk thread.
            pruneCacheOnce(file.getParentFile());
            if (distrustCache) {
                // Deleting the file also keeps later loads from picking up the distrusted copy.
                file.delete();
            }
            CanvasImage cached = distrustCache ? null
                    : readCache(file, canvas.width, canvas.height, wantedSeq);
            if (generation != GENERATION.get()) {
                return;
            }
            RESULTS.add(() -> {
                // The closure runs only if the map still holds this same model and it is still
                // loading; a drop, a replacement or a load finished by other means turns it into a
                // no-op.
                if (CANVASES.get(canvas.id) != canvas || !canvas.loading) {
                    return;
                }
                if (cached != null) {
                    statCacheHits++;
                    canvas.image.copyFrom(cached.pixels);
                    ready(canvas, wantedSeq);
                } else {
                    requestFromServer(canvas);
                }
            });
        });
    }

    /** A model finished loading at {@code seq}: replay what arrived meanwhile. */
    private static void ready(ClientCanvas canvas, int seq) {
        // fullUpload makes the next bind send the whole loaded image.
        canvas.seq = seq;
        canvas.loading = false;
        canvas.everReady = true;
        canvas.fullUpload = true;
        canvas.attempts = 0;
        canvas.chunks = null;
        // Own strokes tagged before this point are not in the loaded image, so they are
        // applied when echoed back.
        canvas.reloadTagBoundary = canvas.nextTag;
        // Replays queued ops: those at or below the loaded seq are already in the image, and the
        // first newer one must be exactly seq + 1. Example: ready at 10 with pending 9, 11, 13
        // skips 9, applies 11, then sees the gap at 13 and flags a reload.
        while (!canvas.pending.isEmpty()) {
            MessageCanvasOp op = canvas.pending.poll();
            if (op.seq <= canvas.seq) {
                continue;
            }
            if (op.seq != canvas.seq + 1) {
                canvas.pending.clear();
                requestResync(canvas);
                return;
            }
            apply(canvas, op);
        }
    }

    private static void requestFromServer(ClientCanvas canvas) {
        long now = System.nanoTime();
        // Nothing is sent during backoff; the tick loop sends again once it has expired.
        if (now < canvas.backoffUntilNanos) {
            return;
        }
        // Five calls each send a request; the sixth resets attempts and starts the minute-long
        // backoff instead of sending.
        if (canvas.attempts >= MAX_REQUEST_ATTEMPTS) {
            canvas.attempts = 0;
            canvas.backoffUntilNanos = now + GIVE_UP_BACKOFF_NANOS;
            return;
        }
        canvas.attempts++;
        canvas.requestedAtNanos = now;
        // Any partial reassembly from an earlier request is dropped, so chunks of the new reply
        // are not mixed with it.
        canvas.chunks = null;
        NetworkHandler.sendToServer(new MessageCanvasRequest(canvas.id));
    }

    /** The stream and the image disagree: marks the canvas for a reload on the next tick. */
    private static void requestResync(ClientCanvas canvas) {
        // Only raises the flag; onClientTick performs the reload, so several calls within one tick
        // collapse into one reload.
        canvas.resyncDue = true;
    }

    private static void requestResync(ClientCanvas canvas, boolean distrustCache) {
        canvas.resyncDue = true;
        // Only ever raises distrust here; startLoad is what clears it.
        if (distrustCache) {
            canvas.distrustCache = true;
        }
    }

    /** Performs a pending resync, cooldown permitting. Leaves the flag set when deferred. */
    private static void runResync(ClientCanvas canvas) {
        long now = System.nanoTime();
        // Within 2 s of the last reload the flag stays set, so a later tick retries.
        if (now - canvas.lastResyncNanos < RESYNC_COOLDOWN_NANOS) {
            return;
        }
        canvas.resyncDue = false;
        canvas.lastResyncNanos = now;
        statResyncs++;
        startLoad(canvas);
    }

    // --- Inbound -------------------------------------------------------------------

    public static void receiveData(MessageCanvasData message) {
        ClientCanvas canvas = CANVASES.get(message.canvasId);
        // Data for an unknown model, or one that has already finished loading, is ignored.
        if (canvas == null || !canvas.loading) {
            return;
        }
        // A negative message seq falls back to the seq last reported by the entity.
        int seq = message.seq < 0 ? canvas.lastKnownSavedSeq : message.seq;
        // Zero chunks stands for a blank image, which is filled from the bottom colour without
        // decoding.
        if (message.totalChunks == 0) {
            canvas.image.fill(canvas.bottomColor);
            ready(canvas, seq);
            return;
        }
        // Malformed chunk headers are dropped silently; the tick loop's request timeout then asks
        // again.
        if (message.totalChunks < 0 || message.totalChunks > MAX_CHUNK_COUNT
                || message.chunkIndex < 0 || message.chunkIndex >= message.totalChunks
                || message.data == null) {
            return;
        }
        // A new reassembly starts when none exists, when the chunk count differs or when the seq
        // differs, so chunks of two versions are never joined; the start time feeds the chunk
        // timeout in the tick loop.
        if (canvas.chunks == null || canvas.chunks.length != message.totalChunks
                || canvas.chunkSeq != seq) {
            canvas.chunks = new byte[message.totalChunks][];
            canvas.chunkSeq = seq;
            canvas.chunkStartedNanos = System.nanoTime();
        }
        // A repeated chunk keeps the first copy.
        if (canvas.chunks[message.chunkIndex] == null) {
            canvas.chunks[message.chunkIndex] = message.data;
        }
        // Returns while any chunk is still missing; only a complete set is summed and joined.
        int total = 0;
        for (byte[] chunk : canvas.chunks) {
            if (chunk == null) {
                return;
            }
            total += chunk.length;
        }
        // An oversized image is discarded; the model stays loading and the request timeout in the
        // tick loop asks again.
        if (total > MAX_DOWNLOAD_BYTES) {
            canvas.chunks = null;
            return;
        }
        byte[] data = new byte[total];
        int offset = 0;
        for (byte[] chunk : canvas.chunks) {
            System.arraycopy(chunk, 0, data, offset, chunk.length);
            offset += chunk.length;
        }
        canvas.chunks = null;
        int generation = GENERATION.get();
        int finalSeq = seq;
        // Decode and cache off-thread; the result is applied on the client tick.
        DISK_IO.execute(() -> {
            // Decoding checks against the model's size; null counts as a failed download and leads
            // to a fresh request.
            CanvasImage decoded = CanvasImage.decodePng(data, canvas.width, canvas.height);
            if (generation != GENERATION.get()) {
                return;
            }
            if (decoded != null) {
                // The raw PNG bytes are cached only after they decoded, and before the result is
                // posted, on the disk thread.
                writeCache(cacheFile(canvas.id), finalSeq, canvas.width, canvas.height, data);
            }
            RESULTS.add(() -> {
                if (CANVASES.get(canvas.id) != canvas || !canvas.loading) {
                    return;
                }
                if (decoded == null) {
                    requestFromServer(canvas);
                } else {
                    statServerLoads++;
                    canvas.image.copyFrom(decoded.pixels);
                    ready(canvas, finalSeq);
                }
            });
        });
    }

    public static void receiveOp(MessageCanvasOp message) {
        ClientCanvas canvas = CANVASES.get(message.canvasId);
        if (canvas == null) {
            return;
        }
        // Kind 2: checksum of the server's image at a seq.
        if (message.kind == 2) {
            if (canvas.loading) {
                return; // a load in progress will land on the seq anyway
            }
            if (message.seq > canvas.seq) {
                // Ops were missed: reload at the newer seq.
                canvas.lastKnownSavedSeq = message.seq;
                requestResync(canvas);
            } else if (message.seq == canvas.seq) {
                if (canvas.image.crc32() != message.crc) {
                    // Same seq, different pixels: reload without trusting the cache.
                    canvas.lastKnownSavedSeq = message.seq;
                    requestResync(canvas, true);
                } else {
                    // Pixels verified, so refresh the cache. Rate-limited to one encode
                    // per half minute.
                    writeCacheLater(canvas);
                }
            } else {
                // The server is behind us: reload without trusting the cache.
                canvas.lastKnownSavedSeq = message.seq;
                requestResync(canvas, true);
            }
            return;
        }
        if (canvas.loading) {
            // A load that never finishes could queue without end, so at 512 queued ops the queue
            // is dropped and a reload is flagged.
            if (canvas.pending.size() >= 512) {
                canvas.pending.clear();
                requestResync(canvas);
                return;
            }
            canvas.pending.add(message);
            return;
        }
        // Old or repeated ops are ignored and a gap flags a reload. Example: at seq 5, op 6 is
        // applied, while op 8 triggers a resync.
        if (message.seq <= canvas.seq) {
            return;
        }
        if (message.seq != canvas.seq + 1) {
            requestResync(canvas);
            return;
        }
        apply(canvas, message);
    }

    private static void apply(ClientCanvas canvas, MessageCanvasOp message) {
        // seq advances before the kind is examined, so empty ops, own echoed strokes and unknown
        // kinds still consume their number.
        canvas.seq = message.seq;
        // Kind 0: stroke op; kind 1: deflated pixel region.
        if (message.kind == 0) {
            if (message.op == null) {
                // Empty op: only the seq advances.
                return;
            }
            if (isOwn(message) && message.tag >= canvas.reloadTagBoundary) {
                // Our own, already drawn locally. Ones tagged before the last reload are
                // not in the image and are applied.
                return;
            }
            applyRemote(canvas, message.senderEntityId, message.op);
        } else if (message.kind == 1) {
            // The region arrives as w × h RGB bytes; a failure to inflate leaves the image unsure
            // and flags a reload.
            int[] pixels = inflateRegion(message.regionData, message.regionW, message.regionH);
            if (pixels == null) {
                requestResync(canvas);
                return;
            }
            // An authoritative picture invalidates everything still animating over it.
            canvas.endRemoteStrokes();
            canvas.endLocalStroke();
            canvas.image.setRegion(message.regionX, message.regionY,
                    message.regionW, message.regionH, pixels);
        }
    }

    private static void applyRemote(ClientCanvas canvas, int senderEntityId, CanvasOp op) {
        // Each sender entity id keeps one open stroke, obtained from the image and released once
        // the stroke reports itself inactive.
        ClientCanvas.RemoteStroke remote = canvas.remoteStrokes.get(senderEntityId);
        if (remote == null) {
            remote = new ClientCanvas.RemoteStroke(canvas.image.obtainStroke());
            canvas.remoteStrokes.put(senderEntityId, remote);
        }
        remote.lastNanos = System.nanoTime();
        remote.stroke.apply(op);
        // Only ops that carry points move the sender's brush, which records its last point and
        // settings.
        if (op.count > 0) {
            ClientCanvas.Brush brush = canvas.brushes.get(senderEntityId);
            if (brush == null) {
                brush = new ClientCanvas.Brush();
                canvas.brushes.put(senderEntityId, brush);
            }
            brush.x = op.x(op.count - 1);
            brush.y = op.y(op.count - 1);
            brush.size = op.size;
            brush.type = op.type;
            brush.color = op.color;
            brush.mirror = op.mirror;
            brush.nanos = remote.lastNanos;
        }
        if (!remote.stroke.isActive()) {
            canvas.remoteStrokes.remove(senderEntityId);
            canvas.image.releaseStroke(remote.stroke);
        }
    }

    /** Whether a stroke op was sent by the local player. */
    private static boolean isOwn(MessageCanvasOp message) {
        // Compares the sender with the entity id of mc.field_71439_g; while that is null, no op
        // counts as own.
        Minecraft mc = Minecraft.func_71410_x();
        return message.kind == 0 && mc.field_71439_g != null
                && message.senderEntityId == mc.field_71439_g.func_145782_y();
    }

    /** Tag stamped on the next locally applied stroke batch for this canvas. */
    public static int nextTag(ClientCanvas canvas) {
        // Post-increment returns the current value and then advances. Example: tags 0 to 4 issued
        // and a reload sets the boundary to 5, so an echoed op tagged 3 is applied and one tagged
        // 5 is skipped.
        return canvas.nextTag++;
    }

    /** Presumes the author of a mid-stroke op gone after it stays quiet for too long. */
    private static void endIdleRemoteStrokes(ClientCanvas canvas, long now) {
        if (canvas.remoteStrokes.isEmpty()) {
            return;
        }
        // An explicit iterator lets idle entries be removed during the walk.
        java.util.Iterator<Map.Entry<Integer, ClientCanvas.RemoteStroke>> it =
                canvas.remoteStrokes.entrySet().iterator();
        while (it.hasNext()) {
            ClientCanvas.RemoteStroke remote = it.next().getValue();
            if (now - remote.lastNanos > REMOTE_STROKE_TIMEOUT_NANOS) {
                canvas.image.releaseStroke(remote.stroke);
                it.remove();
            }
        }
    }

    private static int[] inflateRegion(byte[] deflated, int w, int h) {
        // Each side is capped at 512, so the RGB buffer holds at most 786,432 bytes.
        if (deflated == null || w <= 0 || h <= 0 || w > 512 || h > 512) {
            return null;
        }
        byte[] raw = new byte[w * h * 3];
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(deflated);
        try {
            int at = 0;
            while (at < raw.length) {
                // Zero bytes before the buffer is full means the stream needs more input or a
                // dictionary, so the region is treated as truncated.
                int n = inflater.inflate(raw, at, raw.length - at);
                if (n == 0) {
                    return null;
                }
                at += n;
            }
            if (at != raw.length) {
                return null;
            }
        } catch (java.util.zip.DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path, including the early returns.
            inflater.end();
        }
        int[] pixels = new int[w * h];
        // Three bytes per pixel in red, green, blue order, with alpha forced opaque. Example:
        // 0x12, 0x34, 0x56 gives 0xFF123456.
        for (int i = 0, r = 0; i < pixels.length; i++, r += 3) {
            pixels[i] = 0xFF000000 | ((raw[r] & 0xFF) << 16) | ((raw[r + 1] & 0xFF) << 8)
                    | (raw[r + 2] & 0xFF);
        }
        return pixels;
    }

    // --- Opening the painter ---------------------------------------------------

    public static void openPainter(MessageCanvasOpen message) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a loaded world there is no entity to look up.
        if (mc.field_71441_e == null) {
            return;
        }
        net.minecraft.entity.Entity entity = mc.field_71441_e.func_73045_a(message.entityId);
        if (!(entity instanceof EntityCanvas)) {
            return;
        }
        // A painter already open for this entity is left in place rather than replaced by a
        // repeated open message.
        if (mc.field_71462_r instanceof GuiCanvasPainter
                && ((GuiCanvasPainter) mc.field_71462_r).isFor(message.entityId)) {
            return;
        }
        // Ensures the model exists and has started loading before the painter receives it.
        ClientCanvas canvas = canvasFor((EntityCanvas) entity);
        mc.func_147108_a(new GuiCanvasPainter((EntityCanvas) entity, canvas,
                message.owner, message.readOnly, message.unlockedDyes));
    }

    // --- Tick ---------------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Runnable job;
        // Results are drained first, so models that finished loading are no longer counted as
        // loading by the checks below.
        while ((job = RESULTS.poll()) != null) {
            job.run();
        }
        if (CANVASES.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        for (ClientCanvas canvas : CANVASES.values()) {
            if (canvas.resyncDue) {
                runResync(canvas);
            }
            // attempts > 0 with no chunks means a request went unanswered; after the timeout it is
            // resent and counts toward the attempt limit.
            if (canvas.loading && canvas.attempts > 0 && canvas.chunks == null
                    && now - canvas.requestedAtNanos > REQUEST_TIMEOUT_NANOS) {
                requestFromServer(canvas);
            }
            if (canvas.loading && canvas.chunks != null
                    && now - canvas.chunkStartedNanos > REQUEST_TIMEOUT_NANOS) {
                // A chunk never arrived: re-request rather than hang on a partial
                // reassembly forever.
                canvas.chunks = null;
                requestFromServer(canvas);
            }
            endIdleRemoteStrokes(canvas, now);
            // attempts 0 with a nonzero backoffUntilNanos marks a give-up backoff; once it has
            // passed it is cleared and a new round of requests begins.
            if (canvas.loading && canvas.attempts == 0 && now >= canvas.backoffUntilNanos
                    && canvas.backoffUntilNanos > 0) {
                canvas.backoffUntilNanos = 0;
                requestFromServer(canvas);
            }
        }
        // At the normal 20 ticks per second this runs about every 5 s while canvases exist.
        if (++tickCounter % 100 != 0) {
            return;
        }
        // Eviction: idle entries always go; over the entry cap, the oldest also go.
        List<ClientCanvas> gone = new ArrayList<>();
        // Removal goes through the iterator, because the map is being walked.
        java.util.Iterator<ClientCanvas> it = CANVASES.values().iterator();
        while (it.hasNext()) {
            ClientCanvas canvas = it.next();
            if (now - canvas.lastUsedNanos > IDLE_EVICT_NANOS) {
                it.remove();
                gone.add(canvas);
            }
        }
        // The entry cap is checked only after idle entries have gone.
        int excess = CANVASES.size() - MAX_TEXTURES;
        if (excess > 0) {
            List<ClientCanvas> byAge = new ArrayList<>(CANVASES.values());
            byAge.sort(Comparator.comparingLong(c -> c.lastUsedNanos));
            for (ClientCanvas canvas : byAge) {
                // Oldest are evicted first, stopping at the first entry used within the grace
                // period, so the cap can stay exceeded while many canvases are in view. Example:
                // excess 4, three oldest idle 10 s and the fourth used 1 s ago leaves three
                // evicted.
                if (excess <= 0 || now - canvas.lastUsedNanos <= RECENT_USE_GRACE_NANOS) {
                    break;
                }
                CANVASES.remove(canvas.id);
                gone.add(canvas);
                excess--;
            }
        }
        // Textures are deleted only after map removal, here on the GL thread.
        for (ClientCanvas canvas : gone) {
            drop(canvas);
        }
    }

    private static void drop(ClientCanvas canvas) {
        // Frees strokes and the texture but leaves the map to the caller; pending results for a
        // dropped model are then ignored by the identity check in their closures.
        canvas.releaseLocalStroke();
        canvas.endRemoteStrokes();
        if (canvas.glId >= 0) {
            GL11.glDeleteTextures(canvas.glId);
            canvas.glId = -1;
        }
    }

    /** Makes background work still in flight discard its result. */
    public static void invalidateSession() {
        GENERATION.incrementAndGet();
    }

    public static void clear() {
        // Bumping the generation stops jobs still on the disk thread, and clearing RESULTS drops
        // closures they have already posted.
        invalidateSession();
        RESULTS.clear();
        for (ClientCanvas canvas : CANVASES.values()) {
            drop(canvas);
        }
        CANVASES.clear();
    }

    // --- Cache ---------------------------------------------------------------------------

    private static java.io.File cacheFile(long canvasId) {
        // Joins the cache directory onto the directory held in field_71412_D.
        return new java.io.File(Minecraft.func_71410_x().field_71412_D,
                CACHE_DIR + "/" + canvasId + ".bin");
    }

    private static CanvasImage readCache(java.io.File file, int width, int height, int wantedSeq) {
        // A file must hold at least the 16-byte header and no more than the download cap plus that
        // header.
        if (!file.isFile() || file.length() < 16 || file.length() > MAX_DOWNLOAD_BYTES + 16) {
            return null;
        }
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            // The header is four big-endian ints (magic, seq, width, height), followed by the PNG
            // bytes.
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bytes, 0, 16);
            if (header.getInt() != CACHE_MAGIC) {
                return null;
            }
            int seq = header.getInt();
            int w = header.getInt();
            int h = header.getInt();
            // The seq must match exactly: an entry at 7 is useless when the wanted seq is 8.
            if (seq != wantedSeq || w != width || h != height) {
                return null; // stale or mismatched entry
            }
            byte[] png = new byte[bytes.length - 16];
            System.arraycopy(bytes, 16, png, 0, png.length);
            return CanvasImage.decodePng(png, width, height);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeCache(java.io.File file, int seq, int width, int height, byte[] png) {
        try {
            // The first write creates the cache directory.
            file.getParentFile().mkdirs();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(png.length + 16);
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(16);
            header.putInt(CACHE_MAGIC).putInt(seq).putInt(width).putInt(height);
            out.write(header.array());
            out.write(png);
            // Writing to a temporary file and then moving it keeps readers from seeing a
            // half-written entry; where an atomic move is unsupported, a plain replace follows.
            java.io.File tmp = new java.io.File(file.getParentFile(), file.getName() + ".tmp");
            java.nio.file.Files.write(tmp.toPath(), out.toByteArray());
            try {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // A failed write is only logged; the load it came from still completes.
            OnePointSevenMod.LOG.warn("Could not cache canvas {}: {}", file.getName(), e.getMessage());
        }
    }

    private static void pruneCacheOnce(java.io.File directory) {
        if (cachePruned) {
            return;
        }
        cachePruned = true;
        // listFiles returns null when the directory does not exist yet.
        java.io.File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (java.io.File f : files) {
            total += f.length();
        }
        if (total <= CACHE_MAX_BYTES) {
            return;
        }
        // Least recently modified files are deleted first.
        java.util.Arrays.sort(files, Comparator.comparingLong(java.io.File::lastModified));
        for (java.io.File f : files) {
            if (total <= CACHE_TRIM_TO_BYTES) {
                break;
            }
            long size = f.length();
            // Only files actually deleted reduce the running total.
            if (f.delete()) {
                total -= size;
            }
        }
    }

    /** Persist what is on screen, rate-limited and off-thread. */
    private static void writeCacheLater(ClientCanvas canvas) {
        long now = System.nanoTime();
        // Within 30 s of the last write for this canvas, the verified pixels are not written
        // again.
        if (now - canvas.lastCacheWriteNanos < CACHE_WRITE_INTERVAL_NANOS) {
            return;
        }
        canvas.lastCacheWriteNanos = now;
        // The copy is taken on the client thread so later ops cannot change what gets encoded, and
        // seq is captured alongside it so the header matches those pixels.
        int[] snapshot = canvas.image.copyPixels();
        int seq = canvas.seq;
        int generation = GENERATION.get();
        DISK_IO.execute(() -> {
            // A session change between scheduling and running skips the write.
            if (generation != GENERATION.get()) {
                return;
            }
            try {
                writeCache(cacheFile(canvas.id), seq, canvas.width, canvas.height,
                        CanvasImage.encodePng(canvas.width, canvas.height, snapshot));
            } catch (IOException e) {
                OnePointSevenMod.LOG.warn("Could not encode canvas {} for the cache", canvas.id);
            }
        });
    }

    /** Test peek. */
    public static ClientCanvas canvasForTest(long canvasId) {
        return CANVASES.get(canvasId);
    }

    public static int resyncsForTest() {
        return statResyncs;
    }

    /** Cheap snapshot of manager size: {entries, textured}. */
    public static int[] countsForTest() {
        // A canvas counts as textured while its glId is non-negative.
        int textured = 0;
        for (ClientCanvas canvas : CANVASES.values()) {
            if (canvas.glId >= 0) {
                textured++;
            }
        }
        return new int[]{CANVASES.size(), textured};
    }

    // --- Counters -----------------------------------------------

    private static int statCacheHits;
    /**
     * Each counter is updated only on the client thread and read only by the test helpers.
     */
    private static int statServerLoads;
    private static int statUploads;
    private static long statUploadPixels;
    private static int statMipmaps;
    private static int statResyncs;

    /**
     * Calls mipmapMode(), which may probe GL capabilities on first use, so it belongs on the GL
     * thread.
     */
    public static String statsForTest() {
        int textured = 0;
        int loading = 0;
        int pending = 0;
        for (ClientCanvas canvas : CANVASES.values()) {
            if (canvas.glId >= 0) {
                textured++;
            }
            if (canvas.loading) {
                loading++;
            }
            pending += canvas.pending.size();
        }
        return "canvases " + CANVASES.size() + " (loading " + loading
                + "), textures " + textured + ", pending ops " + pending
                + ", cache hits " + statCacheHits + ", server loads " + statServerLoads
                + ", resyncs " + statResyncs
                + ", uploads " + statUploads + " (" + (statUploadPixels / 1000) + " kpx)"
                + ", mipmaps " + statMipmaps + ", mipmap mode " + mipmapMode();
    }
}
