package com.talvatra.mc17101.core;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.canvas.CanvasImage;
import com.talvatra.mc17101.canvas.CanvasOp;
import com.talvatra.mc17101.canvas.CanvasPhoto;
import com.talvatra.mc17101.canvas.CanvasRegistry;
import com.talvatra.mc17101.canvas.CanvasStroke;
import com.talvatra.mc17101.canvas.CanvasUnlocks;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.network.MessageCanvasData;
import com.talvatra.mc17101.network.MessageCanvasOp;
import com.talvatra.mc17101.network.MessageCanvasOpen;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldServer;

/**
 * Server side of the painting canvases: per-canvas sessions with their undo
 * history, saving pictures to the world folder and serving them to clients.
 * Runs on the server thread; disk work and encoding go to one background thread.
 */
public final class ServerCanvasManager {

    /** The canvas folder inside the world folder. */
    private static final String DIRECTORY = "btb_paintings";

    /** Bytes per data packet. */
    private static final int CHUNK_SIZE = 24_000;
    /** Files larger than this are not read. */
    private static final int MAX_FILE_BYTES = 2_000_000;

    /** A canvas is saved at most this often while it is being painted. */
    private static final long AUTOSAVE_NANOS = 5_000_000_000L;
    /** A canvas with no viewers left stays in memory a minute, then is dropped. */
    private static final long IDLE_DROP_NANOS = 60_000_000_000L;
    /** A stroke with no packet for this long is considered ended. */
    private static final long STROKE_TIMEOUT_NANOS = 10_000_000_000L;
    /** Log entries between checkpoints. */
    private static final int CHECKPOINT_EVERY = 32;
    /**
     * Checkpoints kept per session; the oldest is dropped first.
     */
    private static final int MAX_CHECKPOINTS = 6;
    /** Fold the log into the base picture past this many operations. */
    private static final int MAX_LOG = 512;
    /** Undo is refused when more than this many other operations lie on top of the stroke. */
    private static final int MAX_UNDO_REPLAY = 160;
    /** Paint ops accepted from one viewer per tick. */
    private static final int MAX_OPS_PER_TICK = 24;
    /** Refused strokes flush to the painter this many ticks after they go quiet. */
    private static final int REFUSED_QUIET_TICKS = 5;
    /** The explanation in chat is throttled to once a colour per this long. */
    private static final long REFUSED_NOTICE_NANOS = 6_000_000_000L;
    /** Some viewer has a refused area waiting to be resent. */
    private static boolean refusedPending;
    /** Holding undo fires this fast. */
    private static final long UNDO_COOLDOWN_NANOS = 400_000_000L;
    /** A few undos can be clicked close together and all get done, one per slot. */
    private static final int MAX_PENDING_UNDOS = 10;
    /** Undone groups kept for redo. */
    private static final int MAX_REDO = 20;
    /** Some viewer has undos waiting for the cooldown. */
    private static boolean undosPending;
    /** Applying photos faster than this is ignored. */
    private static final long PHOTO_COOLDOWN_NANOS = 1_000_000_000L;
    /** Re-firing the same photo any faster is a double-click slip. */
    private static final long SAME_PHOTO_COOLDOWN_NANOS = 3_000_000_000L;
    /** Pictures in the log before the history is flattened. */
    private static final int MAX_PICTURES_IN_LOG = 4;
    /** Repeats of one request within this window are ignored. */
    private static final long REQUEST_REPEAT_NANOS = 1_500_000_000L;
    /** A canvas with a file that cannot be read waits this long before a second read. */
    private static final long LOAD_RETRY_MILLIS = 500;
    /** Squared reach for any action on a canvas. */
    private static final double MAX_REACH_SQ = 8.0 * 8.0;
    /**
     * Players waiting for a loading canvas to open.
     */
    private static final int MAX_WAITING_PER_SESSION = 16;
    /** Storage quota: past either limit no new canvases are accepted. */
    private static final int MAX_STORED_FILES = 50000;
    /**
     * 2147483648 bytes is 2 GiB.
     */
    private static final long MAX_STORED_BYTES = 2147483648L;
    /** Sends in flight per player before further requests are queued. */
    private static final int MAX_PENDING_SENDS_PER_PLAYER = 4;
    /** Bound for queued picture requests from one player; the oldest is dropped. */
    private static final int MAX_QUEUED_REQUESTS_PER_PLAYER = 128;

    /** Raw bytes per region band before deflating. */
    private static final int REGION_RAW_BYTES = 64 * 1024;
    private static final int STATE_LOADING = 0;
    private static final int STATE_READY = 1;

    /**
     * Canvas sessions by canvas id; this map and the other plain maps are used only on the server
     * thread.
     */
    private static final Map<Long, Session> SESSIONS = new HashMap<>();
    /** Which canvas each player has open. */
    private static final Map<UUID, Long> OPEN_BY_PLAYER = new HashMap<>();
    /** Sends in flight per player. */
    private static final Map<UUID, Integer> PENDING_SENDS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Requests waiting for a free send slot, per player, oldest first.
     */
    private static final Map<UUID, java.util.ArrayDeque<Long>> QUEUED_REQUESTS = new HashMap<>();
    /** Per-player memory for collapsing instantly repeated requests. */
    private static final Map<UUID, Map<Long, Long>> RECENT_REQUESTS = new HashMap<>();
    private static final int MAX_RECENT_REQUESTS = 512;
    /**
     * Raised at the start and end of each world; tasks capture it and drop their results when it
     * has moved on.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final Random RANDOM = new Random();

    /** Guards the stored file count and byte total. */
    private static final Object QUOTA_LOCK = new Object();

    /**
     * Volatile because disk tasks and the quota check read it outside the server thread.
     */
    private static volatile File root;

    private static volatile boolean accepting;
    /**
     * storedFiles and storedBytes are read and written only under QUOTA_LOCK.
     */
    private static int storedFiles;
    private static long storedBytes;
    private static int tickCounter;

    /** Single daemon executor for all disk work and picture encoding. */
    private static final java.util.concurrent.ThreadPoolExecutor DISK_IO =
            new java.util.concurrent.ThreadPoolExecutor(
                    1,
                    1,
                    0,
                    java.util.concurrent.TimeUnit.MILLISECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(256),
                    runnable -> {
                        Thread thread = new Thread(runnable, "mc17101-server-canvas-disk");
                        // A daemon thread does not keep the JVM alive at shutdown.
                        thread.setDaemon(true);
                        return thread;
                    },
                    new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());

    private ServerCanvasManager() {
    }

    /** Begins a new save directory generation. */
    public static void beginSession(File worldRoot) {
        // Raising the generation makes disk tasks and callbacks from the previous world drop their
        // results.
        long generation = GENERATION.incrementAndGet();
        root = normalizeRoot(worldRoot);
        accepting = false;
        SESSIONS.clear();
        OPEN_BY_PLAYER.clear();
        PENDING_SENDS.clear();
        QUEUED_REQUESTS.clear();
        RECENT_REQUESTS.clear();
        // Queued tasks of the previous world are discarded without running. The maps cleared above
        // hold their bookkeeping, so nothing is left waiting on them.
        DISK_IO.getQueue().clear();
        synchronized (QUOTA_LOCK) {
            storedFiles = 0;
            storedBytes = 0L;
        }
        File directory = root == null ? null : new File(root, DIRECTORY);
        if (directory == null) {
            return;
        }
        // Accepting starts before the disk index finishes, so the quota counts read zero until the
        // indexing task stores them.
        accepting = true;
        try {
            DISK_IO.execute(
                    () -> {
                        int files = 0;
                        long bytes = 0L;
                        if (directory.isDirectory()) {
                            try (java.nio.file.DirectoryStream<Path> stream =
                                    Files.newDirectoryStream(directory.toPath(), "*.png")) {
                                for (Path path : stream) {
                                    if (!Files.isRegularFile(path)) {
                                        continue;
                                    }
                                    files++;
                                    // Sizes are clamped at zero, so the byte total can only grow.
                                    bytes += Math.max(0L, Files.size(path));
                                }
                            } catch (IOException | RuntimeException exception) {
                                OnePointSevenMod.LOG.warn(
                                        "Could not index the canvas directory", exception);
                            }
                        }
                        // A world change during indexing makes these counts stale, so they are not
                        // stored.
                        if (generation != GENERATION.get()) {
                            return;
                        }
                        synchronized (QUOTA_LOCK) {
                            storedFiles = files;
                            storedBytes = bytes;
                        }
                    });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Stops taking new work and forces a save of every dirty canvas. */
    public static void stopAccepting() {
        accepting = false;
        for (Session session : SESSIONS.values()) {
            if (session.state == STATE_READY && session.dirty) {
                save(session, true);
            }
        }
    }

    /** Finishes queued saves, then drops all canvas state. */
    public static boolean endSession(long timeoutMillis) {
        // Queued saves are given the timeout to land before the generation changes and all state
        // is cleared.
        boolean flushed = flush(timeoutMillis);
        accepting = false;
        // Callbacks that check the generation now drop their results.
        GENERATION.incrementAndGet();
        root = null;
        SESSIONS.clear();
        OPEN_BY_PLAYER.clear();
        PENDING_SENDS.clear();
        QUEUED_REQUESTS.clear();
        RECENT_REQUESTS.clear();
        DISK_IO.getQueue().clear();
        return flushed;
    }

    /** Waits for the disk work queued so far, up to the timeout. */
    private static boolean flush(long timeoutMillis) {
        // The executor has a single thread and runs tasks in order, so once this barrier task
        // runs, every task queued before it has finished.
        java.util.concurrent.CountDownLatch barrier = new java.util.concurrent.CountDownLatch(1);
        long deadline = System.nanoTime()
                + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        try {
            for (; ; ) {
                try {
                    DISK_IO.execute(barrier::countDown);
                    break;
                } catch (RejectedExecutionException full) {
                    long remaining = deadline - System.nanoTime();
                    // The queue stayed full until the deadline, so queued work is not known to
                    // have finished.
                    if (remaining <= 0L) return false;
                    // Sleeps at most 10 ms between retries, and never less than 1 ms.
                    Thread.sleep(Math.min(10L,
                            Math.max(1L, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(remaining))));
                }
            }
            long remaining = deadline - System.nanoTime();
            // The barrier counts only if it ran before the deadline; time spent waiting for queue
            // room is taken off the wait.
            return remaining > 0L && barrier.await(remaining, java.util.concurrent.TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases all per-player request state when the player leaves. */
    public static void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;
        PENDING_SENDS.remove(playerId);
        QUEUED_REQUESTS.remove(playerId);
        RECENT_REQUESTS.remove(playerId);
        Long open = OPEN_BY_PLAYER.remove(playerId);
        if (open != null) {
            Session session = SESSIONS.get(open);
            if (session != null) session.removeViewer(playerId);
        }
    }

    /** Whether new canvases are accepted: the server is running and the storage quota is not used up. */
    public static boolean acceptingNew() {
        if (!accepting || root == null) return false;
        synchronized (QUOTA_LOCK) {
            return storedFiles < MAX_STORED_FILES
                    && storedBytes < MAX_STORED_BYTES;
        }
    }

    /** Deliver queued requests and run timers on ticks that actually carry work. */
    public static void tick() {
        if (!QUEUED_REQUESTS.isEmpty()) drainRequests();
        if (undosPending) drainUndos();
        if (refusedPending) drainRefused();
        // The queues are drained every call; timers, strokes, autosave and eviction run only every
        // 20th call.
        if (++tickCounter % 20 != 0 || SESSIONS.isEmpty()) return;
        long now = System.nanoTime();
        java.util.Iterator<Session> it = SESSIONS.values().iterator();
        while (it.hasNext()) {
            Session session = it.next();
            // A load that found the queue full is tried again here until the queue takes it.
            if (session.pendingLoad != null && submit(session.pendingLoad)) {
                session.pendingLoad = null;
            }
            if (session.state != STATE_READY) continue;

            for (Viewer viewer : session.viewers.values()) {
                // A stroke with no packet for 10 s is ended, so a lost final packet does not keep
                // it open.
                if (viewer.stroke != null && viewer.stroke.isActive()
                        && now - viewer.lastOpNanos > STROKE_TIMEOUT_NANOS) {
                    viewer.stroke.end();
                }
            }
            if (session.dirty && !session.saving
                    && now - session.lastSaveNanos >= AUTOSAVE_NANOS) {
                save(session);
            }
            // A session leaves memory only when it has no viewers, nothing unsaved, no save in
            // flight and a minute without activity.
            if (session.viewers.isEmpty() && !session.dirty && !session.saving
                    && now - session.lastActivityNanos > IDLE_DROP_NANOS) {
                it.remove();
            }
        }
    }

    // ----------------------------------------------------------- viewer side

    public static void open(EntityPlayerMP player, EntityCanvas canvas) {
        if (!accepting || canvas.field_70128_L || !withinReach(player, canvas)) return;

        Session session = sessionFor(canvas);
        if (session.state == STATE_READY) {
            finishOpen(session, player, canvas);
        } else if (session.waiting.size() < MAX_WAITING_PER_SESSION
                && !session.waiting.contains(player)) {
            // At most 16 players wait for a loading canvas; further opens are ignored, and a
            // player already waiting is not added twice.
            session.waiting.add(player);
        }
    }

    private static void finishOpen(Session session, EntityPlayerMP player, EntityCanvas canvas) {
        // A player who has disconnected by the time a loading canvas is ready is not opened.
        if (player.field_70128_L || player.field_71135_a == null || canvas.field_70128_L) return;

        UUID playerId = player.func_110124_au();
        Long previous = OPEN_BY_PLAYER.put(playerId, session.canvasId);
        // The Long is unboxed for the comparison, so ids are compared by value.
        if (previous != null && previous != session.canvasId) {
            Session old = SESSIONS.get(previous);
            if (old != null) old.removeViewer(playerId);
        }

        Viewer viewer = session.viewers.get(playerId);
        if (viewer == null) {
            viewer = new Viewer(playerId);
            session.viewers.put(playerId, viewer);
        }

        session.lastActivityNanos = System.nanoTime();
        NetworkHandler.sendTo(openMessage(session, canvas, player), player);
    }

    public static void action(
            EntityPlayerMP player, int entityId, int action, String text) {
        EntityCanvas canvas = canvasFor(player, entityId);
        // Close is handled before the canvas check, so it works even when the canvas is gone or
        // out of reach.
        if (action == 1) { // close
            close(player);
            return;
        }
        if (canvas == null) return;
        if (action == 0) { // open
            open(player, canvas);
            return;
        }

        Session session = SESSIONS.get(canvas.canvasId());
        if (session == null || session.state != STATE_READY) return;
        Viewer viewer = session.viewers.get(player.func_110124_au());
        if (viewer == null) return;
        // Each action records the latest entity object, which liveEntity and the saves then use.
        session.entity = canvas;
        session.lastActivityNanos = System.nanoTime();

        boolean owner = canvas.isOwner(player);
        switch (action) {
            case 2: // undo
            case 8: // redo
                // Undo and redo need painting rights and a canvas that is not view-only.
                if (canvas.mayPaint(player) && !session.readOnly) {
                    requestUndo(session, canvas, viewer, action);
                }
                break;

            case 3: // clear
                if (owner && !canvas.isSigned() && !session.readOnly) {
                    clear(session, canvas);
                }
                break;

            case 4: // lock
            case 5: // unlock
                // Lock and title change only the entity, so a view-only picture does not stop
                // them.
                if (owner && !canvas.isSigned()) {
                    canvas.setLocked(action == 4);
                }
                break;

            case 6: // set title
                if (owner && !canvas.isSigned()) {
                    // text must not be null for actions 6, 7, 9 and 10.
                    canvas.setTitle(text.trim());
                }
                break;

            case 7: // sign
                if (owner && !canvas.isSigned() && !session.readOnly) {
                    String title = text.trim();
                    if (!title.isEmpty()) canvas.setTitle(title);
                    // Strokes are ended before signing, so no stroke carries on after the picture
                    // is sealed; the save follows the signing.
                    endAllStrokes(session);
                    canvas.setSigned(true);
                    canvas.setLocked(true);
                    canvas.setPainted(true);
                    session.dirty = true;
                    save(session);
                    PlayerActionStats.increment(player, PlayerActionStats.canvasesSigned, 1);
                }
                break;

            case 9: // add invite
            case 10: // remove invite
                if (owner && !canvas.isSigned()) {
                    invite(session, canvas, player, text.trim(),
                            action == 9);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds or removes one colleague by name. Adding answers a player who is not
     * online, and a full list, in chat; a successful change is pushed to the
     * owner and to the colleague so both screens reflect it at once.
     */
    private static void invite(Session session, EntityCanvas canvas, EntityPlayerMP owner,
            String name, boolean add) {
        if (name.isEmpty()) return;
        EntityPlayerMP target = MinecraftServer.func_71276_C()
                .func_71203_ab().func_152612_a(name);
        String title = canvas.title().isEmpty() ? null : canvas.title();

        if (add) {
            if (target == null) {
                owner.func_145747_a(new ChatComponentTranslation(
                        "btb.canvas.invite_offline", name));
                return;
            }
            // The owner is never added to the invite list.
            if (canvas.isOwner(target)) return;
            if (!canvas.invite(target.func_110124_au(), target.func_70005_c_())) {
                owner.func_145747_a(new ChatComponentTranslation(
                        "btb.canvas.invite_full", 16));
                return;
            }
            IChatComponent line = title == null
                    ? new ChatComponentTranslation(
                    "btb.canvas.invited_untitled", owner.func_70005_c_())
                    : new ChatComponentTranslation(
                            "btb.canvas.invited", owner.func_70005_c_(), title);
            line.func_150256_b().func_150238_a(EnumChatFormatting.AQUA);
            target.func_145747_a(line);
        } else {
            java.util.UUID removed = canvas.uninvite(name);
            if (removed == null) return;
            // When the name matches no online player, the removed player is looked up by id so
            // their screen can still be refreshed.
            if (target == null) target = onlinePlayer(removed);
        }

        // Both the owner's and the colleague's screens are refreshed, each only while that player
        // has it open.
        refreshOpen(session, canvas, owner);
        if (target != null) refreshOpen(session, canvas, target);
    }

    /** Sends a fresh open message while the player has the screen open. */
    private static void refreshOpen(Session session, EntityCanvas canvas, EntityPlayerMP player) {
        if (!session.viewers.containsKey(player.func_110124_au())) return;
        NetworkHandler.sendTo(openMessage(session, canvas, player), player);
    }

    private static net.minecraft.entity.player.EntityPlayerMP onlinePlayer(
            java.util.UUID id) {
        for (Object entry : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            if (entry instanceof net.minecraft.entity.player.EntityPlayerMP
                    && id.equals(((net.minecraft.entity.player.EntityPlayerMP) entry).func_110124_au())) {
                return (net.minecraft.entity.player.EntityPlayerMP) entry;
            }
        }
        return null;
    }

    /** Builds the open message the client sets up its painting screen from. */
    private static MessageCanvasOpen openMessage(Session session, EntityCanvas canvas, EntityPlayerMP player) {
        MessageCanvasOpen message = new MessageCanvasOpen(
                canvas.func_145782_y(), session.readOnly, canvas.isOwner(player),
                session.seq, CanvasUnlocks.allowedMask(player, canvas));
        message.invited = canvas.isInvited(player);
        // Only the owner ever sees who else has access.
        if (canvas.isOwner(player)) message.invites = canvas.invitedNames();
        return message;
    }

    private static void close(EntityPlayerMP player) {
        UUID playerId = player.func_110124_au();
        Long open = OPEN_BY_PLAYER.remove(playerId);
        if (open == null) return;
        Session session = SESSIONS.get(open);
        if (session == null) return;
        session.removeViewer(playerId);
        session.lastActivityNanos = System.nanoTime();
    }

    // --------------------------------------------------------- paint packets

    public static void paint(
            EntityPlayerMP player, int entityId, CanvasOp op, int tag) {
        EntityCanvas canvas = canvasFor(player, entityId);
        if (canvas == null || !canvas.mayPaint(player)) return;

        Session session = SESSIONS.get(canvas.canvasId());
        if (session == null || session.state != STATE_READY || session.readOnly) return;
        Viewer viewer = session.viewers.get(player.func_110124_au());
        // Ops are checked against the picture size before anything else touches them.
        if (viewer == null || !op.isValid(session.width, session.height)) return;

        // The op counter resets when tickCounter moves, so the limit counts ops per call of
        // tick().
        if (viewer.tickStamp != tickCounter) {
            viewer.tickStamp = tickCounter;
            viewer.opsThisTick = 0;
        }
        // Example: the 25th op in one tick and all later ones are dropped silently. Ops are
        // counted before the colour check, so refused ops count too.
        if (++viewer.opsThisTick > MAX_OPS_PER_TICK) return;

        // The colour is checked against the painter's unlocks here, on the server.
        if (!colourAllowed(player, canvas, session, viewer, op.color)) {
            refuse(session, canvas, viewer, player, op);
            return;
        }
        applyOp(session, canvas, viewer, player.func_145782_y(), tag, op);
    }

    /**
     * Whether the server will put this colour on the picture: a shade the
     * painter has unlocked, or a colour that is already on the picture.
     */
    private static boolean colourAllowed(
            EntityPlayerMP player,
            EntityCanvas canvas,
            Session session,
            Viewer viewer,
            int color) {
        // Unlocks are for progression play; creative and tests allow all colours.
        if (CanvasUnlocks.allowAllForTest || player.field_71075_bZ.field_75098_d) return true;
        // The alpha byte is masked off, so only red, green and blue decide.
        int rgb = color & 0xFFFFFF;
        if (CanvasUnlocks.shadeAllowed(CanvasUnlocks.allowedMask(player, canvas), rgb, canvas.bottomColor())) {
            return true;
        }
        // A colour already on the picture, for example from an applied photo,
        // may be used; found colours are remembered per viewer.
        Integer key = rgb;
        if (viewer.inPicture.contains(key)) return true;
        // A full scan of the picture runs once per new colour per viewer. A colour found here
        // stays allowed for that viewer even after it leaves the picture, until the viewer is made
        // anew.
        for (int pixel : session.image.pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                viewer.inPicture.add(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Notes the area of an op whose colour the player may not use, so it is
     * resent once the painter goes quiet and viewers get the real picture of
     * it, and explains the refusal in chat at most once per colour every
     * {@link #REFUSED_NOTICE_NANOS}.
     */
    private static void refuse(
            Session session, EntityCanvas canvas, Viewer viewer, EntityPlayerMP player, CanvasOp op) {
        int[] box = opBounds(op, session.width, session.height);
        if (box != null) {
            // Refused areas of one painter are merged into a single {x0, y0, x1, y1} box until it
            // is resent.
            int[] had = viewer.refusedBox;
            viewer.refusedBox = had == null ? box
                    : new int[]{
                            Math.min(had[0], box[0]), Math.min(had[1], box[1]),
                            Math.max(had[2], box[2]), Math.max(had[3], box[3])};
            viewer.refusedTick = tickCounter;
            refusedPending = true;
        }
        // On the stroke's last op the area is resent at once.
        if (op.end) flushRefused(session, canvas, viewer);
        int rgb = op.color & 0xFFFFFF;
        long now = System.nanoTime();
        // lastNoticeColor starts at -1, which never equals a 24-bit colour, so the first refusal
        // always gets a notice.
        if (rgb == viewer.lastNoticeColor && now - viewer.lastNoticeNanos <= REFUSED_NOTICE_NANOS) {
            return;
        }
        viewer.lastNoticeColor = rgb;
        viewer.lastNoticeNanos = now;
        player.field_70170_p.func_72956_a(player, "note.bass", 0.7F, 0.6F);
        int dye = CanvasUnlocks.dyeOfShade(rgb);
        IChatComponent line = dye >= 0
                ? new ChatComponentTranslation("btb.canvas.colour_locked", CanvasUnlocks.dyeName(dye), CanvasUnlocks.dyeName(dye))
                : new ChatComponentTranslation("btb.canvas.colour_locked_other");
        line.func_150256_b().func_150238_a(EnumChatFormatting.GOLD);
        player.func_145747_a(line);
    }

    /** Sends each painter's refused area once they have been quiet a few ticks. */
    private static void drainRefused() {
        refusedPending = false;
        for (Session session : SESSIONS.values()) {
            for (Viewer viewer : session.viewers.values()) {
                if (viewer.refusedBox == null) continue;
                // The box waits until the painter has been quiet 5 ticks, and while the session is
                // not ready; either way the flag stays set so the next tick checks again.
                if (tickCounter - viewer.refusedTick < REFUSED_QUIET_TICKS
                        || session.state != STATE_READY) {
                    refusedPending = true;
                    continue;
                }
                // liveEntity may be null; sendBand then still advances seq but sends nothing.
                flushRefused(session, session.liveEntity(), viewer);
            }
        }
    }

    private static void flushRefused(Session session, EntityCanvas canvas, Viewer viewer) {
        int[] box = viewer.refusedBox;
        viewer.refusedBox = null;
        if (box == null) return;
        // The {x0, y0, x1, y1} box is turned into a width and height for sendRegion.
        sendRegion(session, canvas, box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    /**
     * The area on the picture this op can reach as {x0, y0, x1, y1}, the whole
     * picture for a fill or an op without points, or null when it lies off the
     * picture.
     */
    private static int[] opBounds(CanvasOp op, int width, int height) {
        // A fill (type 2), or an op without points, is treated as covering the whole picture.
        if (op.type == 2 || op.count == 0) return new int[]{0, 0, width, height};
        // Example: point (10, 20) with size 3 gives reach 4 and the box x 6 to 15, y 16 to 25, end
        // exclusive. With mirror on a 100 wide picture, the mirrored x 89 widens the right edge to
        // 94.
        int reach = op.size + 1;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int i = 0; i < op.count; i++) {
            int x = op.x(i), y = op.y(i);
            x0 = Math.min(x0, x - reach);
            x1 = Math.max(x1, x + reach);
            y0 = Math.min(y0, y - reach);
            y1 = Math.max(y1, y + reach);
            if (op.mirror) {
                int mx = width - 1 - x;
                x0 = Math.min(x0, mx - reach);
                x1 = Math.max(x1, mx + reach);
            }
        }
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        // The right and bottom edges are exclusive, hence the +1 before clamping.
        x1 = Math.min(width, x1 + 1);
        y1 = Math.min(height, y1 + 1);
        // Null when clamping leaves an empty box, that is, the op lies wholly off the picture.
        return (x0 < x1 && y0 < y1) ? new int[]{x0, y0, x1, y1} : null;
    }

    // ------------------------------------------------------------ the stroke

    private static void applyOp(
            Session session,
            EntityCanvas canvas,
            Viewer viewer,
            int senderEntityId,
            int tag,
            CanvasOp op) {
        session.entity = canvas;
        long now = System.nanoTime();
        session.lastActivityNanos = now;
        viewer.lastOpNanos = now;

        // One stroke object per viewer is obtained on the first op and reused; removeViewer hands
        // it back.
        if (viewer.stroke == null) viewer.stroke = session.image.obtainStroke();
        // A serial is one undo step: a new stroke gets a fresh one, and starting
        // it forgets what could be redone.
        if (op.begin || !viewer.stroke.isActive()) {
            viewer.serial = ++session.lastSerial;
            viewer.redo.clear();
        }
        viewer.stroke.apply(op);
        int[] bounds = viewer.stroke.lastOpBounds();
        // seq advances once per op; it is the order the viewers apply changes in.
        session.seq++;
        session.dirty = true;

        session.log.add(new LogEntry(viewer.playerId, viewer.serial, op.copy(), bounds));
        session.maybeCheckpoint();
        // Past 512 entries the old part of the log is folded into base.
        if (session.log.size() > MAX_LOG) session.fold();
        if (!canvas.isPainted()) canvas.setPainted(true);

        sendToTrackers(
                canvas,
                MessageCanvasOp.op(session.canvasId, session.seq, senderEntityId, tag, op));
    }

    private static void requestUndo(Session session, EntityCanvas canvas, Viewer viewer, int action) {
        // Beyond 10 waiting clicks, further clicks are dropped, but the head of the queue is still
        // tried now.
        if (viewer.pending.size() < MAX_PENDING_UNDOS) viewer.pending.add(action);
        runPendingUndo(session, canvas, viewer);
    }

    private static void runPendingUndo(Session session, EntityCanvas canvas, Viewer viewer) {
        Integer next = viewer.pending.peek();
        if (next != null) {
            // A refused undo stays queued and is retried from the tick, which is
            // what makes a burst of clicks play out instead of being swallowed
            // by the cooldown.
            boolean ran = next == 8 ? redo(session, canvas, viewer) : undo(session, canvas, viewer);
            // Only a click that actually ran leaves the queue; one refused by the cooldown stays
            // at the head.
            if (ran) viewer.pending.poll();
        }
        if (!viewer.pending.isEmpty()) undosPending = true;
    }

    private static void drainUndos() {
        // The flag is cleared first and set again by runPendingUndo for any viewer that still has
        // clicks waiting.
        undosPending = false;
        for (Session session : SESSIONS.values()) {
            if (session.state != STATE_READY) continue;
            EntityCanvas canvas = session.liveEntity();
            for (Viewer viewer : session.viewers.values()) {
                if (viewer.pending.isEmpty()) continue;
                // Without a live canvas, or on a view-only canvas, waiting undos are thrown away
                // instead of retried.
                if (canvas == null || session.readOnly) {
                    viewer.pending.clear();
                    continue;
                }
                runPendingUndo(session, canvas, viewer);
            }
        }
    }

    private static boolean redo(Session session, EntityCanvas canvas, Viewer viewer) {
        long now = System.nanoTime();
        // Redo shares lastUndoNanos with undo, so undo and redo clicks together are held to one
        // per 400 ms.
        if (now - viewer.lastUndoNanos < UNDO_COOLDOWN_NANOS) return false;
        // An empty redo list returns true, so the click leaves the queue instead of waiting
        // forever.
        if (viewer.redo.isEmpty()) return true; // nothing to redo is not a failure
        List<LogEntry> stroke = viewer.redo.remove(viewer.redo.size() - 1);
        viewer.lastUndoNanos = now;
        // Strokes are ended because the redone group is appended on top of everything that is in
        // the log now.
        endAllStrokes(session);

        // The whole group comes back as one step under a fresh serial.
        int serial = ++session.lastSerial;
        CanvasStroke replay = session.image.obtainStroke();
        int[] box = null;
        for (LogEntry entry : stroke) {
            int[] bounds;
            if (entry.picture != null) {
                // A picture in the group is put back whole.
                replay.end();
                session.image.copyFrom(entry.picture);
                bounds = entry.bounds;
            } else {
                replay.apply(entry.op);
                // Bounds are taken from this replay, not from the stored entry, because the ops
                // now land on a picture that may differ from the first time.
                bounds = replay.lastOpBounds();
            }
            box = union(box, bounds);
            session.seq++;
            // Entries are logged again under this viewer and the new serial; the picture array and
            // the op object are reused, not copied.
            session.log.add(entry.picture != null
                    ? new LogEntry(viewer.playerId, serial, entry.picture, bounds)
                    : new LogEntry(viewer.playerId, serial, entry.op, bounds));
        }
        replay.end();
        session.image.releaseStroke(replay);
        session.maybeCheckpoint();
        if (session.log.size() > MAX_LOG) session.fold();
        session.dirty = true;
        if (!canvas.isPainted()) canvas.setPainted(true);
        if (box != null) sendRegion(session, canvas, box[0], box[1], box[2], box[3]);
        return true;
    }

    /**
     * Undoes the newest stroke of this viewer that is still on the canvas: a run
     * of ops with one serial is one step, so a 200-packet stroke is one undo.
     * Returns false only within the cooldown, so the undo stays queued; a
     * refused step counts as done so it is not retried forever.
     */
    private static boolean undo(Session session, EntityCanvas canvas, Viewer viewer) {
        long now = System.nanoTime();
        if (now - viewer.lastUndoNanos < UNDO_COOLDOWN_NANOS) return false;

        // Walks back from the newest entry, skips other players, takes this viewer's newest serial
        // and stops at this viewer's first entry with a different serial. Example: log [A1, B5,
        // A1, B5, A2, B6] for viewer A gives serial 2 and first 4.
        int serial = -1;
        int first = -1;
        for (int i = session.log.size() - 1; i >= 0; i--) {
            LogEntry entry = session.log.get(i);
            if (!viewer.playerId.equals(entry.player)) continue;
            if (serial < 0) serial = entry.serial;
            if (entry.serial != serial) break;
            first = i;
        }
        // A viewer with nothing left in the log counts as done, so the queued click is used up.
        if (serial < 0) return true;

        // own counts this step's entries from first on; the rest are other painters' entries that
        // must be replayed. In the example that is 6 - 4 - 1 = 1.
        int own = 0;
        for (int i = first; i < session.log.size(); i++) {
            LogEntry entry = session.log.get(i);
            if (entry.serial == serial && viewer.playerId.equals(entry.player)) own++;
        }
        // When more than 160 foreign entries lie on top, the undo is refused but reported as done.
        // The cooldown is not started, so the next queued click can try at once.
        if (session.log.size() - first - own > MAX_UNDO_REPLAY) return true;
        viewer.lastUndoNanos = now;

        int[] box = null;
        List<LogEntry> undone = new ArrayList<>();
        for (int i = first; i < session.log.size(); i++) {
            LogEntry entry = session.log.get(i);
            if (entry.serial != serial || !viewer.playerId.equals(entry.player)) continue;
            box = union(box, entry.bounds);
            undone.add(entry);
            // i-- keeps the index on the entry that slid into the removed slot.
            session.log.remove(i--);
        }
        // The group goes to the redo list in log order; past 20 groups the oldest is dropped.
        viewer.redo.add(undone);
        while (viewer.redo.size() > MAX_REDO) viewer.redo.remove(0);

        // Live strokes are ended because the picture is about to be rebuilt from the log, and no
        // stroke may carry on across that rebuild.
        endAllStrokes(session);
        session.replayFrom(first);
        session.dirty = true;

        // A fill or picture replayed after the undone stroke may have changed
        // the whole canvas, so only a full send is correct then.
        boolean fillReplayed = false;
        for (int i = first; i < session.log.size() && !fillReplayed; i++) {
            fillReplayed = session.log.get(i).reachesEverywhere();
        }
        if (fillReplayed) {
            sendRegion(session, canvas, 0, 0, session.width, session.height);
        } else if (box != null) {
            sendRegion(session, canvas, box[0], box[1], box[2], box[3]);
        }
        return true;
    }

    private static void clear(Session session, EntityCanvas canvas) {
        endAllStrokes(session);
        // A clear drops all history: log, checkpoints and base become the filled picture, so
        // nothing before it can be undone.
        session.image.fill(canvas.bottomColor());
        session.log.clear();
        session.checkpoints.clear();
        session.base = session.image.copyPixels();
        session.dirty = true;
        sendRegion(session, canvas, 0, 0, session.width, session.height);
    }

    /** A clear from outside the painting screen; a canvas still loading is
     *  cleared once it is ready. */
    public static void clearByAdmin(EntityCanvas canvas) {
        Session session = sessionFor(canvas);
        if (session.state == STATE_READY) {
            // An admin clear lifts view-only: the picture is replaced, and the save that follows
            // writes over the unreadable file.
            session.readOnly = false;
            clear(session, canvas);
            save(session);
        } else {
            // becomeReady does the clear once the load finishes.
            session.clearWhenReady = true;
        }
    }

    private static void endAllStrokes(Session session) {
        for (Viewer viewer : session.viewers.values()) {
            if (viewer.stroke != null) viewer.stroke.end();
        }
    }

    // ------------------------------------------------------------ photos

    /**
     * A photo was set down on the canvas. The stored photo is read and rendered
     * on the disk thread; the picture is applied back on the server thread, or
     * the photo is given back when it cannot be applied.
     */
    public static void applyPhoto(
            net.minecraft.entity.player.EntityPlayerMP player, EntityCanvas canvas, ItemStack photo) {
        if (!accepting || canvas.field_70128_L || !withinReach(player, canvas)) return;

        // An id of 0, from a missing tag or key, counts as a blank photo.
        long photoId = photo.func_77942_o() ? photo.func_77978_p().func_74763_f("PhotoID") : 0;
        if (photoId == 0L) {
            chat(player, "btb.canvas.photo_blank");
            return;
        }
        if (!canvas.mayPaint(player)) {
            if (canvas.isSigned()) chat(player, "btb.canvas.signed", canvas.artistName());
            else chat(player, "btb.canvas.locked", canvas.artistName());
            return;
        }

        Session session = sessionFor(canvas);
        // A view-only canvas, or one with a photo already on its way, ignores further photos
        // without a message.
        if (session.readOnly || session.photoPending) return;
        long now = System.nanoTime();
        // Example: the same photo may be applied again after 3 s, a different one after 1 s; a
        // lastPhotoNanos of 0 means no photo yet.
        long wait = photoId == session.lastPhotoId ? SAME_PHOTO_COOLDOWN_NANOS : PHOTO_COOLDOWN_NANOS;
        if (session.lastPhotoNanos != 0L && now - session.lastPhotoNanos < wait) {
            return;
        }
        session.lastPhotoId = photoId;
        session.lastPhotoNanos = now;

        // One photo leaves the stack now and travels with the task; it is given
        // back if the picture cannot be applied.
        boolean creative = player.field_71075_bZ.field_75098_d;
        // Creative players and tests may use every colour.
        int mask = (creative || CanvasUnlocks.allowAllForTest)
                ? 0xFFFF : CanvasUnlocks.allowedMask(player, canvas);
        // Exactly one photo travels with the task, whatever the stack size.
        ItemStack taken = photo.func_77946_l();
        taken.field_77994_a = 1;
        if (!creative) {
            // The held stack shrinks by one; an emptied slot is cleared.
            if (--photo.field_77994_a <= 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        }
        // Creative players lose nothing, so nothing is refunded.
        ItemStack refund = creative ? null : taken;

        java.util.UUID playerId = player.func_110124_au();
        int width = session.width;
        int height = session.height;
        long generation = GENERATION.get();
        // The guard is set before submitting and is cleared either by finishPhoto or just below
        // when the queue refuses the task.
        session.photoPending = true;
        boolean queued = submit(() -> {
            byte[] bytes = ServerPhotoManager.readForTest(photoId);
            int[] pixels = bytes == null ? null : CanvasPhoto.render(bytes, width, height, mask);
            // The result always comes back through the server thread, even with no pixels, so the
            // guard is cleared and the photo refunded there.
            scheduleOnServer(() -> finishPhoto(session, playerId, refund, pixels, generation));
        });
        if (!queued) {
            // The task never ran, so release the guard here.
            session.photoPending = false;
            giveBack(player, null, refund);
            chat(player, "btb.canvas.photo_busy");
        }
    }

    /** Server thread. Puts the photo on the canvas or gives it back — never both. */
    private static void finishPhoto(
            Session session, java.util.UUID playerId, ItemStack refund, int[] pixels, long generation) {
        // The guard is released before the generation check, so even a dropped result frees the
        // canvas for the next photo.
        session.photoPending = false;
        // A task from an earlier world generation is dropped.
        if (generation != GENERATION.get()) return;
        net.minecraft.entity.player.EntityPlayerMP player = onlinePlayer(playerId);
        EntityCanvas canvas = session.liveEntity();

        String refusal = null;
        // No pixels means the stored photo could not be read or rendered.
        if (pixels == null) {
            refusal = "btb.canvas.photo_missing";
        } else if (canvas == null
                || player == null
                || SESSIONS.get(session.canvasId) != session
                || session.state != STATE_READY
                || session.readOnly
                || pixels.length != session.width * session.height
                || !canvas.mayPaint(player)) {
            refusal = "btb.canvas.photo_busy";
        }
        if (refusal != null) {
            giveBack(player, canvas, refund);
            if (player != null) chat(player, refusal);
            return;
        }

        bakePicture(session, canvas, playerId, pixels);
        canvas.field_70170_p.func_72956_a(canvas, "dig.cloth", 0.8F, 1.0F);
        chat(player, "btb.canvas.photo_applied");
    }

    /**
     * Sets a complete image on the canvas as one undo step of the applier and
     * sends the whole picture to the viewers.
     */
    private static void bakePicture(Session session, EntityCanvas canvas, java.util.UUID playerId, int[] pixels) {
        session.entity = canvas;
        session.lastActivityNanos = System.nanoTime();
        endAllStrokes(session);

        // Once the log holds several pictures, the history is flattened into
        // the base image so whole-picture entries cannot pile up.
        int pictures = 0;
        // The log is flattened once it already holds four pictures, so at most four whole pictures
        // sit in the log.
        for (LogEntry entry : session.log) if (entry.picture != null) pictures++;
        if (pictures >= MAX_PICTURES_IN_LOG) {
            session.log.clear();
            session.checkpoints.clear();
            // base becomes the picture before this photo, so undoing the photo brings back what
            // was painted.
            session.base = session.image.copyPixels();
        }
        session.image.copyFrom(pixels);
        int serial = ++session.lastSerial;
        // The photo covers the whole picture as {0, 0, width, height}.
        session.log.add(new LogEntry(playerId, serial, pixels, new int[]{0, 0, session.width, session.height}));
        Viewer viewer = session.viewers.get(playerId);
        // Applying a photo forgets what its applier could redo, like any new stroke.
        if (viewer != null) viewer.redo.clear();
        session.maybeCheckpoint();
        if (session.log.size() > MAX_LOG) session.fold();
        session.dirty = true;
        if (!canvas.isPainted()) canvas.setPainted(true);
        sendRegion(session, canvas, 0, 0, session.width, session.height);
    }

    /** Puts the photo back in the player's inventory, or drops it at the player or the canvas. */
    private static void giveBack(net.minecraft.entity.player.EntityPlayerMP player, EntityCanvas canvas, ItemStack photo) {
        if (photo == null) return;
        // The photo goes to the inventory first; if the inventory cannot take it, it is dropped as
        // an item.
        if (player != null && player.field_71071_by.func_70441_a(photo)) {
            player.field_71069_bz.func_75142_b();
            return;
        }
        // With the player offline, the item drops at the canvas; with neither in a world, the
        // refund is lost.
        Entity at = player != null ? player : canvas;
        if (at != null && at.field_70170_p != null) {
            net.minecraft.entity.item.EntityItem drop = new net.minecraft.entity.item.EntityItem(at.field_70170_p, at.field_70165_t, at.field_70163_u + 0.5, at.field_70161_v, photo);
            drop.field_145804_b = 10;
            at.field_70170_p.func_72838_d(drop);
        }
    }

    // ------------------------------------------------------------ lifecycle

    private static EntityCanvas canvasFor(EntityPlayerMP player, int entityId) {
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (!(entity instanceof EntityCanvas) || entity.field_70128_L) return null;
        return withinReach(player, entity) ? (EntityCanvas) entity : null;
    }

    private static boolean withinReach(EntityPlayer player, Entity entity) {
        // The squared distance is compared with 64, that is, a reach of 8 blocks.
        return player.func_70068_e(entity) <= MAX_REACH_SQ;
    }

    /** Hook for entity removal: closes the canvas for its viewers and saves unsaved work. */
    public static void onCanvasRemoved(EntityCanvas canvas) {
        CanvasRegistry registry = CanvasRegistry.get();
        if (registry != null) registry.onRemoved(canvas.canvasId());
        Session session = SESSIONS.get(canvas.canvasId());
        if (session == null) return;
        // The ids are copied because removeViewer changes the map being walked.
        for (java.util.UUID viewerId : new ArrayList<>(session.viewers.keySet())) {
            session.removeViewer(viewerId);
            Long open = OPEN_BY_PLAYER.get(viewerId);
            // OPEN_BY_PLAYER is cleared only while it still points at this canvas, so a player who
            // has moved to another canvas keeps it.
            if (open != null && open == session.canvasId) OPEN_BY_PLAYER.remove(viewerId);
        }
        // Unsaved work is written and the entity's saved seq is set first, so the removed entity
        // reflects the saved picture.
        if (session.state == STATE_READY && session.dirty && !session.readOnly) {
            if (!canvas.isPainted()) canvas.setPainted(true);
            canvas.setSavedSeq(session.seq);
            save(session);
        }
        // The session stays in memory with no entity; the tick drops it once it is idle, clean and
        // not saving.
        session.entity = null;
    }

    /** The canvas is unloaded, not broken: save what it has. */
    public static void onCanvasUnloading(EntityCanvas canvas) {
        Session session = SESSIONS.get(canvas.canvasId());
        if (session == null || session.state != STATE_READY) return;
        session.entity = canvas;
        // The save is forced, so it runs even while another save is in flight.
        if (session.dirty) save(session, true);
    }

    public static void onCanvasPlaced(EntityCanvas canvas) {
        CanvasRegistry registry = CanvasRegistry.get();
        if (registry != null) {
            registry.onPlaced(canvas.canvasId(), canvas.owner(), canvas.blocksWide() * canvas.blocksHigh());
        }
        Session session = SESSIONS.get(canvas.canvasId());
        if (session != null) session.entity = canvas;
    }

    // ----------------------------------------------------------- persistence

    private static Session sessionFor(EntityCanvas canvas) {
        Session session = SESSIONS.get(canvas.canvasId());
        if (session == null) {
            session = new Session(canvas);
            // The session is registered before loading starts, because startLoad may make it ready
            // at once, and the load callback checks that this very session is still registered.
            SESSIONS.put(canvas.canvasId(), session);
            startLoad(session, canvas);
        }
        // Each lookup records the latest entity object and counts as activity for the idle timer.
        session.entity = canvas;
        session.lastActivityNanos = System.nanoTime();
        return session;
    }

    /**
     * A never-painted canvas with no file becomes ready at once with a fresh picture, without a
     * trip to the disk thread.
     */
    private static void startLoad(Session session, EntityCanvas canvas) {
        if (!canvas.isPainted()) {
            // A canvas never painted starts from its base colour, unless a file
            // already exists for it.
            if (!hasFile(canvas.canvasId())) {
                session.image = new CanvasImage(session.width, session.height, session.bottomColor);
                session.becomeReady();
                return;
            }
            // A file exists although the canvas was never marked painted, so the file is trusted
            // and the canvas is marked painted.
            canvas.setPainted(true);
        }

        // The task keeps the root of this generation, not the mutable field.
        File directory = root;
        long generation = GENERATION.get();
        long canvasId = session.canvasId;
        Runnable load = () -> {
            byte[] bytes = readFile(directory, canvasId);
            // Existence is checked apart from the read, so a missing file and an unreadable one
            // are handled differently.
            boolean exists = fileFor(directory, canvasId).isFile();
            if (bytes == null && exists) {
                // A file that exists but could not be read is read once more
                // after a short wait.
                try {
                    // The wait holds the single disk thread, so all other disk work waits behind
                    // it for 500 ms.
                    Thread.sleep(LOAD_RETRY_MILLIS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
                bytes = readFile(directory, canvasId);
            }
            byte[] loaded = bytes;
            // Decoding happens here, on the disk thread; only the finished image is handed to the
            // server thread.
            CanvasImage image = loaded == null
                    ? null : CanvasImage.decodePng(loaded, session.width, session.height);
            scheduleOnServer(
                    () -> {
                        // The result is dropped if the world changed or the session was evicted
                        // and created again meanwhile.
                        if (generation != GENERATION.get() || SESSIONS.get(canvasId) != session) return;
                        if (image != null) {
                            session.image = image;
                            // The file bytes match the session seq, so they serve as the send
                            // cache right away.
                            session.encodedPng = loaded;
                            session.encodedSeq = session.seq;
                        } else {
                            session.image = new CanvasImage(
                                    session.width, session.height, session.bottomColor);
                            if (exists) {
                                // A canvas whose file cannot be read must not be
                                // saved over. Editing freezes until it is cleared.
                                session.readOnly = true;
                                OnePointSevenMod.LOG.error(
                                        "Canvas {} has a picture file that cannot be read; "
                                                + "it is view-only until cleared",
                                        canvasId);
                            } else {
                                OnePointSevenMod.LOG.warn(
                                        "Canvas {} has no picture file; starting from its base colour",
                                        canvasId);
                            }
                        }
                        session.becomeReady();
                    });
        };
        if (!submit(load)) {
            OnePointSevenMod.LOG.warn(
                    "Canvas disk queue full; canvas {} loads when it has room", canvasId);
            // The tick submits the load again every 20 ticks until the queue takes it.
            session.pendingLoad = load; // retried from the tick when the queue clears
        }
    }

    private static void save(Session session) {
        save(session, false);
    }

    /**
     * Encodes the current picture and writes it to disk. A normal save is
     * skipped while one is already running (the next timer covers it); a save
     * that must not be skipped passes force.
     */
    private static void save(Session session, boolean force) {
        // A forced save may start while another is in flight. The executor runs them in queue
        // order, so the later snapshot is written last.
        if ((session.saving && !force) || session.state != STATE_READY || session.readOnly || root == null) {
            return;
        }
        // The pixels are copied on the server thread so the disk thread encodes a picture that
        // painting cannot change underneath it.
        int[] snapshot = session.image.copyPixels();
        int seq = session.seq;
        // The checksum of this exact snapshot goes to the viewers together with its seq.
        long crc = CanvasImage.crc32(snapshot);
        session.saving = true;
        // dirty is cleared before the write, so any edit made while it runs marks the session
        // dirty again.
        session.dirty = false;
        session.lastSaveNanos = System.nanoTime();

        EntityCanvas entity = session.liveEntity();
        if (entity != null) {
            // The saved seq is marked before the write lands.
            if (entity.savedSeq() < seq) entity.setSavedSeq(seq);
            // The players watching it learn the saved seq and its checksum.
            sendToTrackers(entity, MessageCanvasOp.saved(session.canvasId, seq, crc));
        }

        File directory = root;
        long generation = GENERATION.get();
        try {
            // The task reads only the final fields of the session; all mutable session state is
            // changed back on the server thread.
            DISK_IO.execute(
                    () -> {
                        byte[] png = null;
                        try {
                            png = CanvasImage.encodePng(session.width, session.height, snapshot);
                        } catch (IOException | RuntimeException exception) {
                            OnePointSevenMod.LOG.error(
                                    "Could not encode canvas " + session.canvasId, exception);
                        }

                        final byte[] encoded = png;
                        // Nothing is written once the world has changed, so an old world's save
                        // never lands in a newer session.
                        boolean written = encoded != null
                                && generation == GENERATION.get()
                                && writeFile(directory, session.canvasId, encoded);
                        scheduleOnServer(
                                () -> {
                                    session.saving = false;
                                    // The PNG is kept as the send cache only if nothing was
                                    // painted since the snapshot.
                                    if (encoded != null && session.seq == seq) {
                                        session.encodedPng = encoded;
                                        session.encodedSeq = seq;
                                    }

                                    if (written) {
                                        EntityCanvas live = session.liveEntity();
                                        if (live != null && live.savedSeq() < seq) live.setSavedSeq(seq);
                                    } else {
                                        // A failed encode or write leaves the session dirty, so
                                        // the autosave timer tries again.
                                        session.dirty = true; // try again
                                    }
                                });
                    });
        } catch (RejectedExecutionException full) {
            // The queue was full: the save never started, so the guard is released and the work
            // stays unsaved.
            session.saving = false;
            session.dirty = true; // the autosave timer asks again later
        }
    }

    /** A player asks for a canvas picture; requests over the send limit are queued. */
    public static void request(
            EntityPlayerMP player, long canvasId) {
        // Id 0 is never a canvas; newCanvasId never hands it out.
        if (!accepting || canvasId == 0L || root == null) return;
        java.util.UUID playerId = player.func_110124_au();
        // Repeats are filtered before a send slot is reserved, so a repeat never takes a slot.
        if (isRepeatRequest(playerId, canvasId)) return;
        if (reserveSend(playerId)) {
            serve(player, canvasId);
            return;
        }
        // Too many sends in flight: queue the request for a later tick.
        java.util.ArrayDeque<Long> queue = QUEUED_REQUESTS.get(playerId);
        if (queue == null) {
            queue = new java.util.ArrayDeque<>();
            QUEUED_REQUESTS.put(playerId, queue);
        }
        // A canvas already waiting in the queue is not queued twice.
        if (queue.contains(canvasId)) return;
        // At 128 waiting requests the oldest is dropped to make room.
        if (queue.size() >= MAX_QUEUED_REQUESTS_PER_PLAYER) queue.pollFirst();
        queue.addLast(canvasId);
    }

    /** Whether the same canvas was asked for by this player moments ago. */
    private static boolean isRepeatRequest(java.util.UUID playerId, long canvasId) {
        Map<Long, Long> recent = RECENT_REQUESTS.get(playerId);
        if (recent == null) {
            recent = new HashMap<>();
            RECENT_REQUESTS.put(playerId, recent);
        }
        long now = System.nanoTime();
        Long last = recent.get(canvasId);
        if (last != null && now - last < REQUEST_REPEAT_NANOS) return true;
        // At 512 remembered canvases the whole map is cleared rather than trimmed.
        if (recent.size() >= MAX_RECENT_REQUESTS) recent.clear();
        recent.put(canvasId, now);
        return false;
    }

    private static void drainRequests() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // Without a server or player list, queued requests cannot be served and are dropped.
        if (server == null || server.func_71203_ab() == null) {
            QUEUED_REQUESTS.clear();
            return;
        }
        java.util.Iterator<Map.Entry<java.util.UUID, java.util.ArrayDeque<Long>>> it =
                QUEUED_REQUESTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<java.util.UUID, java.util.ArrayDeque<Long>> entry = it.next();
            net.minecraft.entity.player.EntityPlayerMP player =
                    playerById(server, entry.getKey());
            java.util.ArrayDeque<Long> queue = entry.getValue();
            // Requests of a player who has left or disconnected are dropped.
            if (player == null || !isConnected(player)) {
                it.remove();
                continue;
            }
            // Requests are served oldest first while the player has free send slots; the rest wait
            // for a later tick.
            while (!queue.isEmpty() && reserveSend(entry.getKey())) {
                serve(player, queue.pollFirst());
            }
            if (queue.isEmpty()) it.remove();
        }
    }

    private static net.minecraft.entity.player.EntityPlayerMP playerById(
            MinecraftServer server, java.util.UUID playerId) {
        for (Object object : server.func_71203_ab().field_72404_b) {
            if (object instanceof net.minecraft.entity.player.EntityPlayerMP
                    && playerId.equals(((net.minecraft.entity.player.EntityPlayerMP)
                            object).func_110124_au())) {
                return (net.minecraft.entity.player.EntityPlayerMP) object;
            }
        }
        return null;
    }

    private static void serve(
            EntityPlayerMP player, long canvasId) {
        java.util.UUID playerId = player.func_110124_au();
        // Every path out of serve releases the slot reserved for this request.
        if (!accepting || root == null) {
            releaseSend(playerId);
            return;
        }
        Session session = SESSIONS.get(canvasId);
        // A cached PNG matching the current seq is sent straight away, with no disk work.
        if (session != null
                && session.state == STATE_READY
                && session.encodedPng != null
                && session.encodedSeq == session.seq) {
            try {
                deliver(player, canvasId, session.seq, session.encodedPng);
            } finally {
                releaseSend(playerId);
            }
            return;
        }

        if (session != null && session.state == STATE_READY) {
            // Snapshot on the server thread; encode on the disk thread.
            int[] snapshot = session.image.copyPixels();
            int seq = session.seq;
            Runnable encodeLive =
                    () -> {
                        byte[] png = null;
                        try {
                            png = CanvasImage.encodePng(
                                    session.width, session.height, snapshot);
                        } catch (IOException | RuntimeException exception) {
                            OnePointSevenMod.LOG.error(
                                    "Could not encode canvas " + canvasId, exception);
                        }

                        final byte[] encoded = png;
                        scheduleOnServer(
                                () -> {
                                    try {
                                        if (encoded == null) {
                                            // An empty payload tells the client
                                            // there is no picture.
                                            deliverMissing(player, canvasId);
                                        } else {
                                            // The encoded PNG is cached only if nothing was
                                            // painted meanwhile; the player is sent the seq of the
                                            // snapshot.
                                            if (session.seq == seq) {
                                                session.encodedPng = encoded;
                                                session.encodedSeq = seq;
                                            }
                                            deliver(player, canvasId, seq, encoded);
                                        }
                                    } finally {
                                        releaseSend(playerId);
                                    }
                                });
                    };
            // If the queue is full, the request is dropped and its slot freed.
            if (!submit(encodeLive)) releaseSend(playerId);
            return;
        }

        // No ready session: the stored file is sent as it is.
        File directory = root;
        Runnable readFile =
                () -> {
                    byte[] bytes = readFile(directory, canvasId);
                    scheduleOnServer(
                            () -> {
                                try {
                                    if (bytes == null) {
                                        deliverMissing(player, canvasId);
                                    } else {
                                        // A file read has no session seq, so -1 is sent.
                                        deliver(player, canvasId, -1, bytes);
                                    }
                                } finally {
                                    releaseSend(playerId);
                                }
                            });
                };
        if (!submit(readFile)) releaseSend(playerId);
    }

    private static boolean submit(Runnable task) {
        try {
            DISK_IO.execute(task);
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    private static void deliver(
            EntityPlayerMP player,
            long canvasId,
            int seq,
            byte[] data) {
        if (!isConnected(player)) return;
        // Rounds up. Example: 50,000 bytes become three chunks of 24,000, 24,000 and 2,000 bytes.
        int totalChunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for (int index = 0; index < totalChunks; index++) {
            int offset = index * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            NetworkHandler.sendTo(
                    new MessageCanvasData(canvasId, seq, index, totalChunks, chunk), player);
        }
    }

    private static void deliverMissing(EntityPlayerMP player, long canvasId) {
        if (isConnected(player)) {
            NetworkHandler.sendTo(
                    new MessageCanvasData(canvasId, -1, 0, 0, new byte[0]), player);
        }
    }

    private static boolean isConnected(EntityPlayerMP player) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return player != null
                && !player.field_70128_L
                && player.field_71135_a != null
                && server != null
                && server.func_71203_ab() != null
                && server.func_71203_ab().field_72404_b.contains(player);
    }

    private static boolean reserveSend(java.util.UUID playerId) {
        // An array is used because the lambda cannot assign a local variable.
        boolean[] accepted = {false};
        PENDING_SENDS.compute(
                playerId,
                (ignored, count) -> {
                    int current = count == null ? 0 : count;
                    // Returning count unchanged leaves the map as it was, and the request is
                    // refused.
                    if (current >= MAX_PENDING_SENDS_PER_PLAYER) return count;
                    accepted[0] = true;
                    return current + 1;
                });
        return accepted[0];
    }

    private static void releaseSend(java.util.UUID playerId) {
        PENDING_SENDS.computeIfPresent(
                playerId,
                (ignored, count) -> {
                    int remaining = count - 1;
                    // The entry is removed at zero, so the map holds only players with sends in
                    // flight.
                    return remaining <= 0 ? null : remaining;
                });
    }

    /**
     * Sends a region of the current picture to the viewers. The rectangle is
     * cut into bands of a fixed raw size first, and a band whose deflate still
     * comes out larger than a packet is split in half again.
     */
    private static void sendRegion(Session session, EntityCanvas canvas, int x, int y, int w, int h) {
        // Each band holds about 64 KiB of raw RGB. Example: w = 256 gives 65536 / 768 = 85 rows
        // per band; any w wider than 21,845 gives one row.
        int rowsPerBand = Math.max(1, REGION_RAW_BYTES / (w * 3));
        for (int y0 = y; y0 < y + h; y0 += rowsPerBand) {
            sendBand(session, canvas, x, y0, w, Math.min(rowsPerBand, y + h - y0));
        }
    }

    private static void sendBand(Session session, EntityCanvas canvas, int x, int y, int w, int h) {
        byte[] deflated = deflateRegion(session.image, x, y, w, h);
        // A band whose deflated size is still over one packet is halved, down to a single row,
        // which is sent whatever its size.
        if (deflated.length > CHUNK_SIZE && h > 1) {
            int half = h / 2;
            sendBand(session, canvas, x, y, w, half);
            sendBand(session, canvas, x, y + half, w, h - half);
            return;
        }
        // seq advances for every band even when no one is sent it, so the session seq still counts
        // each change to the picture.
        session.seq++;
        if (canvas == null || canvas.field_70128_L) return;
        sendToTrackers(
                canvas, MessageCanvasOp.region(session.canvasId, session.seq, x, y, w, h, deflated));
    }

    /** Packs a rectangle of the picture as deflated RGB bytes, row by row. */
    public static byte[] deflateRegion(CanvasImage image, int x, int y, int w, int h) {
        // Three bytes per pixel, red, green, blue; the top byte of each pixel is not sent.
        // Example: a 10 by 10 region is 300 raw bytes.
        byte[] raw = new byte[w * h * 3];
        int at = 0;
        for (int row = y; row < y + h; row++) {
            // Pixels are stored row by row with a stride of the image width.
            int base = row * image.width;
            for (int column = x; column < x + w; column++) {
                int p = image.pixels[base + column];
                raw[at++] = (byte) (p >> 16);
                raw[at++] = (byte) (p >> 8);
                raw[at++] = (byte) p;
            }
        }
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, raw.length / 8));
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        // end() frees the deflater's native memory at once instead of waiting for the garbage
        // collector.
        deflater.end();
        return out.toByteArray();
    }

    /** Sends a message to every player tracking the canvas. */
    private static void sendToTrackers(EntityCanvas canvas, IMessage message) {
        if (!(canvas.field_70170_p instanceof WorldServer)) return;
        for (EntityPlayer tracker : ((WorldServer) canvas.field_70170_p).func_73039_n().getTrackingPlayers(canvas)) {
            if (tracker instanceof EntityPlayerMP) NetworkHandler.sendTo(message, (EntityPlayerMP) tracker);
        }
    }

    /** Union of two {x, y, w, h} boxes; either may be null. */
    private static int[] union(int[] a, int[] b) {
        // b is cloned, so the result never shares its array with a log entry's bounds.
        if (a == null) return b == null ? null : b.clone();
        if (b == null) return a;
        int x0 = Math.min(a[0], b[0]);
        int y0 = Math.min(a[1], b[1]);
        int x1 = Math.max(a[0] + a[2], b[0] + b[2]);
        int y1 = Math.max(a[1] + a[3], b[1] + b[3]);
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /** A random non-zero id used by no session, registry entry or file. */
    public static long newCanvasId() {
        CanvasRegistry registry = CanvasRegistry.get();
        long id;
        do {
            id = RANDOM.nextLong();
        } while (id == 0L || SESSIONS.containsKey(id) || (registry != null && registry.isKnown(id)) || hasFile(id));
        return id;
    }

    public static boolean hasFile(long canvasId) {
        File directory = root;
        return directory != null && fileFor(directory, canvasId).isFile();
    }

    /** Copies one canvas's picture file to another id. */
    public static boolean copyFile(long from, long to) {
        File directory = root;
        if (directory == null) return false;
        File source = fileFor(directory, from);
        if (!source.isFile()) return false;
        try {
            // The target folder is created if needed, and an existing target is replaced.
            fileFor(directory, to).getParentFile().mkdirs();
            Files.copy(source.toPath(), fileFor(directory, to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            synchronized (QUOTA_LOCK) {
                storedFiles++;
                storedBytes += source.length();
            }
            return true;
        } catch (IOException exception) {
            OnePointSevenMod.LOG.warn("Could not copy canvas {} to {}", from, to, exception);
            return false;
        }
    }

    private static File fileFor(File directory, long canvasId) {
        // The file is named after the id in decimal, so a negative id gives a name like -42.png.
        return new File(new File(directory, DIRECTORY), Long.toString(canvasId) + ".png");
    }

    private static byte[] readFile(File directory, long canvasId) {
        if (directory == null) return null;
        File file = fileFor(directory, canvasId);
        // Empty files and files over 2,000,000 bytes read as null. When such a file exists, the
        // load treats it as unreadable and the canvas becomes view-only.
        if (!file.isFile() || file.length() <= 0L || file.length() > MAX_FILE_BYTES) return null;
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException exception) {
            OnePointSevenMod.LOG.warn("Could not read canvas {}: {}", canvasId, exception.getMessage());
            return null;
        }
    }

    /** Writes through a temporary file moved into place, and keeps the quota counters current. */
    private static boolean writeFile(File directory, long canvasId, byte[] data) {
        if (directory == null) return false;
        File file = fileFor(directory, canvasId);
        // The picture is written to a .tmp file beside the target, so a crash mid-write never
        // leaves a half-written picture under the real name.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return false;
            // -1 marks a new file for the quota counters.
            long before = file.isFile() ? file.length() : -1L;
            Files.write(temporary.toPath(), data);
            try {
                // An atomic replace is tried first; a file system that cannot do it falls back to
                // a plain replace.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (QUOTA_LOCK) {
                if (before < 0L) storedFiles++;
                // The byte total changes by the difference in size. Example: replacing a
                // 30,000-byte file with a 32,000-byte one adds 2,000; a new 32,000-byte file adds
                // 32,000 and one file.
                storedBytes += data.length - Math.max(0L, before);
            }
            return true;
        } catch (IOException exception) {
            OnePointSevenMod.LOG.error("Could not write canvas " + canvasId, exception);
            return false;
        } finally {
            // A leftover temporary file is removed now, or when the JVM exits if it cannot be
            // deleted now.
            if (temporary.isFile() && !temporary.delete()) temporary.deleteOnExit();
        }
    }

    private static File normalizeRoot(File worldRoot) {
        if (worldRoot == null) return null;
        try {
            // The canonical path is used when it can be resolved, otherwise the absolute path.
            return worldRoot.getCanonicalFile();
        } catch (IOException exception) {
            return worldRoot.getAbsoluteFile();
        }
    }

    /** Runs the task on the server thread; dropped when the server is gone. */
    private static void scheduleOnServer(Runnable task) {
        try {
            // A task the scheduler refuses is dropped silently.
            ServerThreadUtil.addScheduledTask(task);
        } catch (IllegalStateException ignored) {
        }
    }

    // ---------------------------------------------------------------- tests

    /**
     * Runs the undo and redo checks through the real apply path on a canvas
     * session and returns one PASS/FAIL line per check.
     */
    public static List<String> undoChecksForTest(EntityPlayerMP player, EntityCanvas canvas) {
        List<String> lines = new ArrayList<>();
        Session session = sessionFor(canvas);
        if (session.state != STATE_READY || session.readOnly) {
            lines.add("FAIL undo checks: the canvas session is not ready");
            return lines;
        }
        java.util.UUID id = player.func_110124_au();
        Viewer viewer = new Viewer(id);
        session.viewers.put(id, viewer);
        int startLog = session.log.size();
        int[] start = session.image.copyPixels();

        testStroke(session, canvas, viewer, player, 200, 10, 0xFF0000);
        int longLog = session.log.size();
        boolean ran = undo(session, canvas, viewer);
        lines.add(testLine("a stroke of 200 packets is undone whole",
                ran && session.log.size() == startLog
                        && java.util.Arrays.equals(session.image.copyPixels(), start),
                "log " + startLog + " -> " + longLog + " -> " + session.log.size()));

        // Reopening the painter starts a new viewer.
        session.removeViewer(id);
        viewer = new Viewer(id);
        session.viewers.put(id, viewer);

        // Each stroke after a reopen must get its own serial, or it would be
        // undone together with the one before.
        testStroke(session, canvas, viewer, player, 3, 40, 0x00FF00);
        int keptLog = session.log.size();
        int[] kept = session.image.copyPixels();
        session.removeViewer(id);
        viewer = new Viewer(id);
        session.viewers.put(id, viewer);
        testStroke(session, canvas, viewer, player, 3, 70, 0x0000FF);
        undo(session, canvas, viewer);
        lines.add(testLine("after the painter is opened again, undo takes only the newest stroke",
                session.log.size() == keptLog
                        && java.util.Arrays.equals(session.image.copyPixels(), kept),
                "log " + keptLog + " expected, " + session.log.size()));

        // Two strokes, then two undos in quick succession.
        testStroke(session, canvas, viewer, player, 2, 100, 0xFFFF00);
        int[] afterYellow = session.image.copyPixels();
        testStroke(session, canvas, viewer, player, 2, 130, 0xFF00FF);
        int[] afterBoth = session.image.copyPixels();
        // Zero puts the last undo far in the past, so the cooldown allows the next one.
        viewer.lastUndoNanos = 0;
        // The second undo waits in the queue for the cooldown.
        requestUndo(session, canvas, viewer, 2);
        requestUndo(session, canvas, viewer, 2);
        // The first click ran at once, so exactly one is expected to wait.
        int waiting = viewer.pending.size();
        // Moving the last undo back one cooldown lets drainUndos run the waiting click now.
        viewer.lastUndoNanos -= UNDO_COOLDOWN_NANOS;
        drainUndos();
        lines.add(testLine("two quick undos both happen",
                waiting == 1 && viewer.pending.isEmpty()
                        && session.log.size() == keptLog
                        && java.util.Arrays.equals(session.image.copyPixels(), kept),
                "waiting " + waiting + ", left " + viewer.pending.size() + ", log " + session.log.size()));

        // Redo puts both strokes back, one step at a time.
        viewer.lastUndoNanos = 0;
        redo(session, canvas, viewer);
        boolean yellowBack = java.util.Arrays.equals(session.image.copyPixels(), afterYellow);
        viewer.lastUndoNanos = 0;
        redo(session, canvas, viewer);
        boolean bothBack = java.util.Arrays.equals(session.image.copyPixels(), afterBoth);
        lines.add(testLine("redo puts the undone strokes back, the last undone first",
                yellowBack && bothBack,
                "first redo " + yellowBack + ", second " + bothBack + ", log " + session.log.size()));

        // Undo again, then paint a new stroke: nothing is left to redo.
        viewer.lastUndoNanos = 0;
        undo(session, canvas, viewer);
        testStroke(session, canvas, viewer, player, 2, 160, 0x00FFFF);
        int logNow = session.log.size();
        viewer.lastUndoNanos = 0;
        redo(session, canvas, viewer);
        lines.add(testLine("painting something new forgets what could be redone",
                session.log.size() == logNow && viewer.redo.isEmpty(),
                "log " + logNow + " -> " + session.log.size()));

        // Undo the rest of the test strokes.
        for (int guard = 0; guard < 10 && session.log.size() > startLog; guard++) {
            viewer.lastUndoNanos = 0;
            undo(session, canvas, viewer);
        }
        session.removeViewer(id);
        return lines;
    }

    /**
     * Paints a finished stroke and then one left open, and returns the pixels;
     * null when the session is not ready.
     */
    public static int[] paintUnfinishedForTest(EntityPlayerMP player, EntityCanvas canvas) {
        Session session = sessionFor(canvas);
        if (session.state != STATE_READY || session.readOnly) return null;
        java.util.UUID id = player.func_110124_au();
        Viewer viewer = session.viewers.get(id);
        if (viewer == null) {
            viewer = new Viewer(id);
            session.viewers.put(id, viewer);
        }
        testStroke(session, canvas, viewer, player, 6, 50, 0x3366FF);

        CanvasOp open = new CanvasOp();
        open.reset(0, 0xFF8800, 10, 255);
        open.begin = true;
        open.addPoint(20, 90);
        open.addPoint(120, 95);
        // The second stroke has no end op, so it stays open.
        applyOp(session, canvas, viewer, player.func_145782_y(), 0, open);
        return session.image.copyPixels();
    }

    /** Only an inactive, viewerless, fully saved canvas is allowed to leave memory. */
    public static boolean evictForTest(long canvasId) {
        Session session = SESSIONS.get(canvasId);
        if (session == null) return true;
        if (session.dirty || session.saving || !session.viewers.isEmpty()
                || session.state != STATE_READY) {
            return false;
        }
        SESSIONS.remove(canvasId);
        return true;
    }

    /** Ensures the session for the canvas exists and starts loading. */
    public static void loadForTest(EntityCanvas canvas) {
        sessionFor(canvas);
    }

    public static int[] pixelsForTest(long canvasId) {
        Session session = SESSIONS.get(canvasId);
        return session == null || session.state != STATE_READY ? null : session.image.copyPixels();
    }

    private static void testStroke(
            Session session, EntityCanvas canvas, Viewer viewer, EntityPlayerMP player,
            int packets, int y, int color) {
        for (int k = 0; k < packets; k++) {
            CanvasOp op = new CanvasOp();
            op.reset(0, color, 6, 255);
            op.begin = k == 0;
            op.end = k == packets - 1;
            // Spread the packets along X.
            int x = 10 + k % 200;
            op.addPoint(x, y);
            op.addPoint(x + 1, y + 1);
            applyOp(session, canvas, viewer, player.func_145782_y(), 0, op);
        }
    }

    private static String testLine(String what, boolean ok, String detail) {
        return (ok ? "PASS " : "FAIL ") + what + " (" + detail + ")";
    }

    // ---------------------------------------------------------- viewer/session

    private static final class Session {

        final long canvasId;

        final int width;

        final int height;

        final int bottomColor;

        int state = STATE_LOADING;

        CanvasImage image;

        /**
         * Advanced by every op and every region band sent.
         */
        int seq;

        boolean dirty;

        boolean saving;
        /** A clear was asked for before this session was ready. */
        boolean clearWhenReady;

        /** The picture exists but could not be read: show it, never save over it. */
        boolean readOnly;
        /** A load that found the disk queue full, retried from the tick. */
        Runnable pendingLoad;

        long lastActivityNanos = System.nanoTime();

        /**
         * Set at creation, so the first autosave comes at least 5 s after loading.
         */
        long lastSaveNanos = System.nanoTime();
        /** The canvas entity last seen for this session. */
        EntityCanvas entity;
        /** Last PNG for this exact seq; lets requests skip encoding. */
        byte[] encodedPng;
        /**
         * -1 so the cache counts as empty until a PNG is stored.
         */
        int encodedSeq = -1;

        final Map<UUID, Viewer> viewers = new HashMap<>();

        final List<EntityPlayerMP> waiting = new ArrayList<>();

        /**
         * Every change since base, in the order it was applied.
         */
        final List<LogEntry> log = new ArrayList<>();

        /**
         * The picture the log is replayed onto.
         */
        int[] base;

        final List<Checkpoint> checkpoints = new ArrayList<>();

        /**
         * Serials are handed out per session, so two viewers never share one.
         */
        int lastSerial;
        /** One photo travels through the disk pool per canvas at a time. */
        boolean photoPending;

        long lastPhotoId;

        long lastPhotoNanos;

        Session(EntityCanvas canvas) {
            this.canvasId = canvas.canvasId();
            this.width = canvas.pixelWidth();
            this.height = canvas.pixelHeight();
            this.bottomColor = canvas.bottomColor();
            // seq continues from the entity's saved seq, so it keeps growing across loads.
            this.seq = canvas.savedSeq();
            this.entity = canvas;
        }

        void becomeReady() {
            // base is the picture before log entry 0; replay starts from it when no checkpoint
            // applies.
            base = image.copyPixels();
            state = STATE_READY;
            EntityCanvas live = liveEntity();
            // A clear requested during loading is done now, before any waiting player opens the
            // canvas.
            if (clearWhenReady && live != null) {
                clearWhenReady = false;
                readOnly = false;
                clear(this, live);
                save(this);
            }
            // The waiting list is copied and emptied before the opens; without a live entity the
            // waiting players are dropped.
            List<EntityPlayerMP> players = new ArrayList<>(waiting);
            waiting.clear();
            if (live == null) return;
            for (EntityPlayerMP player : players) {
                finishOpen(this, player, live);
            }
        }

        EntityCanvas liveEntity() {
            EntityCanvas live = entity;
            return live == null || live.field_70128_L ? null : live;
        }

        void removeViewer(UUID playerId) {
            Viewer viewer = viewers.remove(playerId);
            // The viewer's stroke is handed back to the image when the viewer leaves.
            if (viewer != null && viewer.stroke != null) {
                image.releaseStroke(viewer.stroke);
                viewer.stroke = null;
            }
        }

        // ------------------------------------------ history and checkpoints

        /**
         * Takes a checkpoint every {@link #CHECKPOINT_EVERY} log entries, but
         * while a stroke is still being drawn waits up to twice that.
         */
        void maybeCheckpoint() {
            // A checkpoint is due 32 entries after the last one, but while any stroke is being
            // drawn it waits until 64.
            int last = checkpoints.isEmpty()
                    ? 0 : checkpoints.get(checkpoints.size() - 1).index;
            int since = log.size() - last;
            if (since < CHECKPOINT_EVERY) return;
            if (since < CHECKPOINT_EVERY * 2 && anyStrokeActive()) return;
            checkpoint();
        }

        boolean anyStrokeActive() {
            for (Viewer viewer : viewers.values()) {
                if (viewer.stroke != null && viewer.stroke.isActive()) return true;
            }
            return false;
        }

        void checkpoint() {
            checkpoints.add(new Checkpoint(log.size(), image.copyPixels()));
            while (checkpoints.size() > MAX_CHECKPOINTS) checkpoints.remove(0);
        }

        /** Drops the old part of the log and rebases the picture on a checkpoint. */
        void fold() {
            Checkpoint keep = null;
            for (Checkpoint checkpoint : checkpoints) {
                if (checkpoint.index <= log.size() - 256) keep = checkpoint;
            }
            // Keeps the newest checkpoint that still leaves at least 256 entries after it, or the
            // oldest checkpoint if none does. Example: with 513 entries and checkpoints at 352,
            // 384, 416, 448, 480 and 512, none is at or below 257, so 352 is kept. The log then
            // keeps 161 entries, and the checkpoints move to 0, 32, 64, 96, 128 and 160, where the
            // one at 0 is dropped.
            if (keep == null && !checkpoints.isEmpty()) keep = checkpoints.get(0);
            if (keep == null) return;
            base = keep.pixels;
            // Everything before the kept checkpoint becomes part of base, so undo can no longer
            // reach it.
            log.subList(0, keep.index).clear();
            java.util.Iterator<Checkpoint> it = checkpoints.iterator();
            while (it.hasNext()) {
                Checkpoint checkpoint = it.next();
                // Checkpoint indices are positions in the log, so they shift with the dropped
                // prefix; a checkpoint landing at 0 or below is the new base and is removed.
                checkpoint.index -= keep.index;
                if (checkpoint.index <= 0) it.remove();
            }
        }

        /**
         * Brings {@link #image} in line with the log from the given entry on.
         * Only that viewer's entries were removed, so everything before is
         * already correct.
         */
        void replayFrom(int first) {
            // Replay starts from base, or from the newest checkpoint at or before first, so only
            // the entries after that point are redrawn.
            int[] start = base;
            int startIndex = 0;
            for (Checkpoint checkpoint : checkpoints) {
                if (checkpoint.index <= first && checkpoint.index > startIndex) {
                    start = checkpoint.pixels;
                    startIndex = checkpoint.index;
                }
            }
            // Checkpoints after first were taken with the undone entries painted in, so they can
            // no longer be used and are discarded.
            java.util.Iterator<Checkpoint> it = checkpoints.iterator();
            while (it.hasNext()) {
                if (it.next().index > first) it.remove();
            }
            image.copyFrom(start);
            Map<UUID, CanvasStroke> strokes = new HashMap<>();
            Map<UUID, Integer> serials = new HashMap<>();
            for (int i = startIndex; i < log.size(); i++) {
                LogEntry entry = log.get(i);
                if (entry.picture != null) {
                    // A picture is painted after every stroke before it: close
                    // the open ones, then it lands as-is.
                    for (CanvasStroke open : strokes.values()) open.end();
                    image.copyFrom(entry.picture);
                    continue;
                }
                // Each player gets its own stroke during replay, because interleaved entries from
                // different painters must not join into one stroke.
                CanvasStroke stroke = strokes.get(entry.player);
                if (stroke == null) {
                    stroke = image.obtainStroke();
                    strokes.put(entry.player, stroke);
                }
                Integer serial = serials.get(entry.player);
                // A change of serial for the same player marks a new undo step, so the stroke is
                // ended first, as it was when first painted.
                if (serial != null && serial != entry.serial) stroke.end();
                serials.put(entry.player, entry.serial);
                stroke.apply(entry.op);
            }
            // The replay strokes are temporary and are handed back to the image once the log is
            // replayed.
            for (CanvasStroke stroke : strokes.values()) image.releaseStroke(stroke);
        }
    }

    private static final class Viewer {

        final UUID playerId;

        CanvasStroke stroke;

        /**
         * The serial of this viewer's current undo step.
         */
        int serial;

        long lastOpNanos;

        /**
         * Shared by undo and redo for the cooldown.
         */
        long lastUndoNanos;
        /** Undos asked faster than the cooldown, waiting their turn. */
        final java.util.ArrayDeque<Integer> pending = new java.util.ArrayDeque<>();
        /** Undone operations, newest last; each element is one undo's group. */
        final List<List<LogEntry>> redo = new ArrayList<>();

        /**
         * -1 differs from any tick at first, so the op counter starts from zero.
         */
        int tickStamp = -1;

        int opsThisTick;
        /** Colours already known to be on the picture (see colourAllowed). */
        final Set<Integer> inPicture = new HashSet<>();

        Viewer(UUID playerId) {
            this.playerId = playerId;
        }

        // ----- refused strokes: what to say about them, and when ---------------
        int[] refusedBox;
        int refusedTick;

        int lastNoticeColor = -1;

        long lastNoticeNanos;
    }

    /** One step of the log. A null op is a whole-picture entry (a photo). */
    private static final class LogEntry {

        final UUID player;

        final int serial;

        final CanvasOp op;
        /** A complete image to set — the pixels of an applied photo. */
        final int[] picture;

        final int[] bounds;

        LogEntry(UUID player, int serial, CanvasOp op, int[] bounds) {
            this.player = player;
            this.serial = serial;
            this.op = op;
            this.picture = null;
            this.bounds = bounds;
        }

        LogEntry(UUID player, int serial, int[] picture, int[] bounds) {
            this.player = player;
            this.serial = serial;
            this.op = null;
            this.picture = picture;
            this.bounds = bounds;
        }

        /** Whether this entry can have reached the whole canvas: a picture or a fill. */
        boolean reachesEverywhere() {
            // Type 2 is a fill, as in opBounds.
            return picture != null || op.type == 2;
        }
    }

    private static final class Checkpoint {

        /**
         * Not final, because fold shifts it when it drops the start of the log.
         */
        int index;

        final int[] pixels;

        Checkpoint(int index, int[] pixels) {
            this.index = index;
            this.pixels = pixels;
        }
    }

    // ------------------------------------------------- diagnostics and tests

    /** A one-line summary of a canvas session. */
    public static String describeSession(long canvasId) {
        Session session = SESSIONS.get(canvasId);
        if (session == null) return "no session";
        return "seq " + session.seq
                + ", viewers " + session.viewers.size()
                + ", log " + session.log.size()
                + ", dirty " + session.dirty
                + (session.state == STATE_READY ? "" : ", loading")
                + (session.readOnly ? ", READ-ONLY (file unreadable)" : "");
    }

    public static CanvasImage imageForTest(long canvasId) {
        Session session = SESSIONS.get(canvasId);
        return session == null || session.state != STATE_READY ? null : session.image;
    }

    /** The session's seq, or -1 when there is none. */
    public static int seqForTest(long canvasId) {
        Session session = SESSIONS.get(canvasId);
        return session == null ? -1 : session.seq;
    }

    /** Queues a save of every dirty ready session. */
    public static void saveAllForTest() {
        for (Session session : SESSIONS.values()) {
            if (session.state == STATE_READY && session.dirty) save(session);
        }
    }

    /** Session, queue and storage counters in one line; the memory figure is
     *  estimated from image sizes. */
    public static String statsForTest() {
        int viewers = 0;
        int strokes = 0;
        int logEntries = 0;
        int checkpoints = 0;
        int loading = 0;
        long bytes = 0;
        for (Session session : SESSIONS.values()) {
            viewers += session.viewers.size();
            logEntries += session.log.size();
            checkpoints += session.checkpoints.size();
            if (session.state != STATE_READY) loading++;
            // Four bytes per pixel; each live stroke is counted as one and a quarter pictures.
            long pixelBytes = (long) session.width * session.height * 4L;
            if (session.image != null) bytes += pixelBytes;
            if (session.base != null) bytes += pixelBytes;
            bytes += pixelBytes * session.checkpoints.size();
            for (Viewer viewer : session.viewers.values()) {
                if (viewer.stroke == null) continue;
                strokes++;
                bytes += pixelBytes + pixelBytes / 4;
            }
            if (session.encodedPng != null) bytes += session.encodedPng.length;
        }
        int queued = 0;
        for (java.util.ArrayDeque<Long> queue : QUEUED_REQUESTS.values()) queued += queue.size();
        int files;
        long fileBytes;
        synchronized (QUOTA_LOCK) {
            files = storedFiles;
            fileBytes = storedBytes;
        }
        return "sessions " + SESSIONS.size() + " (loading " + loading + ")"
                + ", viewers " + viewers
                + ", live strokes " + strokes
                + ", log entries " + logEntries
                + ", checkpoints " + checkpoints
                + ", ~" + (bytes / 1024) + " KB in memory"
                + ", disk queue " + DISK_IO.getQueue().size()
                + ", sends in flight " + PENDING_SENDS.size()
                + ", queued requests " + queued
                + ", files " + files + " (" + (fileBytes / 1024) + " KB)";
    }

    public static boolean paintAsForTest(java.util.UUID painter, int senderEntityId, EntityCanvas canvas, CanvasOp op) {
        Session session = sessionFor(canvas);
        // Unlike paint, this skips the permission, colour and rate checks.
        if (session.state != STATE_READY || !op.isValid(session.width, session.height)) return false;
        Viewer viewer = session.viewers.get(painter);
        if (viewer == null) {
            viewer = new Viewer(painter);
            session.viewers.put(painter, viewer);
        }
        applyOp(session, canvas, viewer, senderEntityId, 0, op);
        return true;
    }

    public static void leaveAsForTest(java.util.UUID painter, long canvasId) {
        Session session = SESSIONS.get(canvasId);
        if (session != null) session.removeViewer(painter);
    }

    public static void chat(EntityPlayerMP player, String key, Object... args) {
        // The args fill the translation key's placeholders.
        player.func_145747_a(new ChatComponentTranslation(key, args));
    }
}
