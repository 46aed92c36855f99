/*
 * Keeps capes received for other players as GL textures and manages the player's own saved capes
 * on disk. receiveCape checks the payload and the in-flight limits, decodes on one daemon thread
 * and queues the image. onClientTick then uploads each queued image into an access-ordered cache
 * and evicts the least recently used entries when the count or pixel caps are exceeded,
 * remembering evicted owners so getCapeTexture and hasCape can ask for them again. A per-owner
 * revision and a session generation let stale work be dropped, and onLeaveWorld bumps the
 * generation and schedules every cached texture for deletion. Save slots, slot names, the active
 * slot and the enabled toggle are small files in the capes folder of the game directory.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.CapePngValidator;
import com.talvatra.mc17101.core.PhotoImageValidator;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;

/**
 * Client-side cache of received cape pixels; tick-driven GL texture creation; async
 * decoding; bounded queues/cache; session invalidation in {@link #onLeaveWorld}.
 */
public final class ClientCapeManager {

    public static final ClientCapeManager INSTANCE = new ClientCapeManager();

    /**
     * Subfolder of the game directory that holds every file this class reads or writes, including
     * the UUID-named files that purgeReceivedCapeCacheOnce deletes.
     */
    private static final String FOLDER_NAME = "mc17101/capes";

    /** Number of cape save slots. */
    public static final int NUM_SLOTS = 8;

    /** Cape slot files are stored in mc17101/capes as cape_slot_0..cape_slot_7.png. */
    private static final String SLOT_FILENAME_FORMAT = "cape_slot_%d.png";

    /** Legacy single-cape filename; migrates into slot 0 when slot 0 is first accessed. */
    private static final String LEGACY_CAPE_FILENAME = "own_cape.png";

    /** Filename storing the active cape save slot index. */
    private static final String ACTIVE_SLOT_FILENAME = "active_cape_slot.flag";

    /**
     * One-byte flag file: an empty file or any first byte other than '0' means enabled.
     */
    private static final String OWN_CAPE_ENABLED_FILENAME = "own_cape_enabled.flag";

    /**
     * Access-ordered map (third constructor argument true), so get and put move an owner to the
     * end and iteration starts at the least recently used entry, which the eviction loop in
     * onClientTick relies on. Guarded by textureLock.
     */
    private final LinkedHashMap<UUID, TextureEntry> textures =
            new LinkedHashMap<UUID, TextureEntry>(64, 0.75f, true);
    /**
     * Guards textures, evictedOwners and cachedTexturePixels so the pixel total always matches the
     * entries it counts.
     */
    private final Object textureLock = new Object();
    /**
     * Sum of width times height over all entries in textures, kept at or under
     * MAX_CACHED_TEXTURE_PIXELS by eviction.
     */
    private long cachedTexturePixels;

    /**
     * Decoded images waiting for GL upload, filled by the decode thread and drained in
     * onClientTick.
     */
    private final ConcurrentLinkedQueue<Pending> pending = new ConcurrentLinkedQueue<Pending>();
    /**
     * Texture locations whose deletion is deferred to the next client tick, so callers outside the
     * tick never delete GL textures themselves.
     */
    private final ConcurrentLinkedQueue<ResourceLocation> pendingDeletes = new ConcurrentLinkedQueue<ResourceLocation>();

    /**
     * Decodes submitted but not yet finished, capped at MAX_PENDING_DECODES by receiveCape.
     */
    private final AtomicInteger pendingDecodes = new AtomicInteger();
    /**
     * Owners whose texture was evicted for space, in access order and capped at
     * MAX_EVICTED_MARKERS; a lookup that finds one asks for the cape again. Guarded by
     * textureLock.
     */
    private final java.util.LinkedHashMap<UUID, Boolean> evictedOwners = new java.util.LinkedHashMap<UUID, Boolean>(256, 0.75f, true);
    /**
     * Pixels held by images sitting in pending, reserved before each offer and released when the
     * item is polled.
     */
    private final AtomicLong pendingTexturePixels = new AtomicLong();
    /**
     * Bumped by invalidateSession; any work tagged with an older value is discarded at decode or
     * at upload.
     */
    private final AtomicInteger sessionGeneration = new AtomicInteger();
    /**
     * Shared counter across all owners, so every receiveCape call gets a larger revision than any
     * earlier one.
     */
    private final AtomicLong revisionCounter = new AtomicLong();
    /**
     * Newest in-flight revision per owner. A newer receiveCape overwrites it, so older work fails
     * isCurrentRevision; an entry is removed once its work finishes or is dropped.
     */
    private final Map<UUID, Long> capeRevisions = new ConcurrentHashMap<UUID, Long>();

    /**
     * One daemon thread runs both the decodes and the one-time purge, so those tasks run in
     * submission order and never keep the JVM alive.
     */
    private final ExecutorService diskIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mc17101-client-cape-disk");
        t.setDaemon(true);
        return t;
    });

    /**
     * Cached 160-int previews per slot; slotPreviewsLoaded marks a slot as looked up even when its
     * preview is null, so a missing cape is not re-read on every call.
     */
    private final int[][] slotPreviews = new int[NUM_SLOTS][];
    private final boolean[] slotPreviewsLoaded = new boolean[NUM_SLOTS];

    /** Optional player-set display names for the save slots (persisted in cape_slot_names.txt). */
    private static final String SLOT_NAMES_FILENAME = "cape_slot_names.txt";
    /**
     * sanitizeName cuts longer names to this many characters.
     */
    private static final int MAX_SLOT_NAME_LEN = 20;
    private final String[] slotNames = new String[NUM_SLOTS];
    /**
     * Set by loadSlotNames before reading, so the names file is read at most once even if the read
     * fails.
     */
    private boolean slotNamesLoaded = false;

    /**
     * Receipts beyond this many concurrent decodes are dropped, not queued.
     */
    private static final int MAX_PENDING_DECODES = 256;
    private static final int MAX_CACHED_TEXTURES = 256;
    private static final int MAX_EVICTED_MARKERS = 1024;
    /**
     * 8 * 1024 * 1024 = 8,388,608 pixels across all cached textures; at 2048 pixels per 64x32 cape
     * that is 4096 capes, so the count cap of 256 binds first for such capes.
     */
    private static final long MAX_CACHED_TEXTURE_PIXELS = 8L * 1024L * 1024L;
    /**
     * Equal to the cache cap, so any single image that passes reservePendingPixels also fits in
     * the cache on its own.
     */
    private static final long MAX_PENDING_TEXTURE_PIXELS = 8L * 1024L * 1024L;

    private ClientCapeManager() {}

    /**
     * A new revision is recorded before any check, so this call supersedes every earlier one for
     * the owner even when it is later rejected and its revision cleared, because a missing entry
     * also fails isCurrentRevision.
     */
    public void receiveCape(UUID owner, byte[] pngBytes) {
        if (owner == null) return;
        final long revision = revisionCounter.incrementAndGet();
        capeRevisions.put(owner, Long.valueOf(revision));
        // The first cape received triggers the one-time purge of old received-cape files.
        purgeReceivedCapeCacheOnce();

        // An empty or null payload means the owner has no cape. The texture is dropped, and the
        // two-argument remove keeps any newer revision stored meanwhile.
        if (pngBytes == null || pngBytes.length == 0) {
            forgetCape(owner);
            capeRevisions.remove(owner, Long.valueOf(revision));
            return;
        }

        // The dimension check runs on the raw bytes before any decode is queued.
        if (!CapePngValidator.hasAcceptableDimensions(pngBytes)) {
            OnePointSevenMod.LOG.warn("Ignored cape for {}: dimensions exceed cap", owner);
            capeRevisions.remove(owner, Long.valueOf(revision));
            return;
        }

        // Increment first, then undo on overflow, so concurrent callers can never push more than
        // MAX_PENDING_DECODES decodes through; the 257th is dropped.
        if (pendingDecodes.incrementAndGet() > MAX_PENDING_DECODES) {
            pendingDecodes.decrementAndGet();
            capeRevisions.remove(owner, Long.valueOf(revision));
            return;
        }

        // Captured now so that a session change during the decode makes the result stale.
        final int generation = sessionGeneration.get();
        diskIO.submit(() -> {
            // True once the upload queue owns this revision; otherwise the finally block clears
            // it.
            boolean queuedForUpload = false;
            try {
                ImageIO.setUseCache(false);
                byte[] clean = PhotoImageValidator.sanitizeForDecode(pngBytes);
                // A null result from the sanitizer is treated like an image that failed to decode.
                BufferedImage img = clean == null ? null : ImageIO.read(new ByteArrayInputStream(clean));
                // Drops results from an older session or ones superseded by a newer receiveCape
                // for the same owner.
                if (img == null || generation != sessionGeneration.get() || !isCurrentRevision(owner, revision)) {
                    return;
                }
                // The long multiply avoids int overflow; a 64x32 cape counts as 2048 pixels.
                final long pixels = img.getWidth() * (long) img.getHeight();
                // When the queued-pixel budget is full, the image is dropped rather than waiting.
                if (reservePendingPixels(pixels)) {
                    pending.offer(new Pending(owner, img, generation, revision, pixels));
                    queuedForUpload = true;
                }
            } catch (IOException e) {
                OnePointSevenMod.LOG.warn("Received cape for {} failed to decode: {}",
                        owner, e.getMessage());
            } finally {
                // Runs on every exit path, including the early return and unchecked exceptions, so
                // the in-flight count cannot drift upward.
                pendingDecodes.decrementAndGet();
                if (!queuedForUpload) capeRevisions.remove(owner, Long.valueOf(revision));
            }
        });
    }

    /** Cached cape texture of an owner; asks for the cape again if its texture was evicted. */
    public ResourceLocation getCapeTexture(UUID owner) {
        final ResourceLocation location;
        final boolean wasEvicted;
        synchronized (textureLock) {
            TextureEntry entry = textures.get(owner);
            location = entry == null ? null : entry.location;
            // An owner counts as evicted only when it has no entry and still has a marker; the get
            // also refreshes that marker's access order.
            wasEvicted = entry == null && evictedOwners.get(owner) != null;
        }
        // The re-request happens outside textureLock and repeats on each lookup for as long as the
        // marker stays.
        if (wasEvicted) CapeClientHandler.INSTANCE.requestEvictedCape(owner);
        return location;
    }

    /**
     * Same evicted check as getCapeTexture, but returns presence instead of the location; a false
     * result for an evicted owner also asks for the cape again.
     */
    public boolean hasCape(UUID owner) {
        final boolean present;
        final boolean wasEvicted;
        synchronized (textureLock) {
            present = textures.containsKey(owner);
            wasEvicted = !present && evictedOwners.get(owner) != null;
        }
        if (wasEvicted) CapeClientHandler.INSTANCE.requestEvictedCape(owner);
        return present;
    }

    /**
     * Work tagged with the previous generation is discarded later; cached textures are left
     * untouched.
     */
    public void invalidateSession() {
        sessionGeneration.incrementAndGet();
    }

    /**
     * Reads whichever slot getActiveSlot returns at the time of the call.
     */
    public byte[] readOwnCapeBytes() {
        return readSlotBytes(getActiveSlot());
    }

    /** Bytes of the given save slot (0..NUM_SLOTS-1); null if missing or out of range. */
    public byte[] readSlotBytes(int slot) {
        if (slot < 0 || slot >= NUM_SLOTS) return null;
        File f = slotFile(slot);
        if (f == null) return null;
        // Only slot 0 falls back to copying in the legacy file before reading; other slots never
        // migrate.
        if (!f.isFile() && slot == 0) migrateLegacyCape(f);
        if (!f.isFile()) return null;
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to read cape slot {}: {}", slot, e.getMessage());
            return null;
        }
    }

    /** True when the given slot holds a saved cape; slot 0 also counts the legacy file. */
    public boolean slotExists(int slot) {
        if (slot < 0 || slot >= NUM_SLOTS) return false;
        File f = slotFile(slot);
        if (f == null) return false;
        if (!f.isFile() && slot == 0) migrateLegacyCape(f);
        return f.isFile();
    }

    /** Active save slot index in [0, NUM_SLOTS); defaults to 0. */
    public int getActiveSlot() {
        File f = activeSlotFile();
        if (f == null || !f.isFile()) return 0;
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            if (data.length == 0) return 0;
            // Only the first byte is used, read as an ASCII digit: '3' gives 3, while '9' or a
            // non-digit falls outside the range and yields 0.
            int v = data[0] - '0';
            return (v >= 0 && v < NUM_SLOTS) ? v : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Persists the active save slot; out-of-range values are rejected. */
    public boolean setActiveSlot(int slot) {
        if (slot < 0 || slot >= NUM_SLOTS) return false;
        File f = activeSlotFile();
        if (f == null) return false;
        File dir = f.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) return false;
        try {
            // Stores one ASCII digit, the inverse of getActiveSlot; slot 5 becomes the byte '5'.
            Files.write(f.toPath(), new byte[]{ (byte) ('0' + slot) });
            return true;
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to write active cape slot: {}", e.getMessage());
            return false;
        }
    }

    /** Player-set display name of a save slot; "" if unset or out of range. */
    public String getSlotName(int slot) {
        if (slot < 0 || slot >= NUM_SLOTS) return "";
        if (!slotNamesLoaded) loadSlotNames();
        String n = slotNames[slot];
        return n == null ? "" : n;
    }

    /** Sets a slot's display name (trimmed, single-line, capped) and persists it. */
    public void setSlotName(int slot, String name) {
        if (slot < 0 || slot >= NUM_SLOTS) return;
        if (!slotNamesLoaded) loadSlotNames();
        slotNames[slot] = sanitizeName(name);
        // Rewrites the whole names file on every change.
        saveSlotNames();
    }

    private static String sanitizeName(String name) {
        if (name == null) return "";
        // Line breaks become spaces so a name cannot spill onto a second line and shift later
        // slots in the file. The result is then trimmed and cut to 20 characters, so a
        // 25-character name keeps its first 20.
        String n = name.replace('\n', ' ').replace('\r', ' ').trim();
        if (n.length() > MAX_SLOT_NAME_LEN) n = n.substring(0, MAX_SLOT_NAME_LEN);
        return n;
    }

    private void loadSlotNames() {
        // Marked loaded before reading, so a failed read leaves all names empty and is not
        // retried.
        slotNamesLoaded = true;
        // Index-stable: line i is slot i; missing/blank lines mean unnamed.
        for (int i = 0; i < NUM_SLOTS; i++) slotNames[i] = "";
        File f = slotNamesFile();
        if (f == null || !f.isFile()) return;
        try {
            java.util.List<String> lines = Files.readAllLines(f.toPath());
            // Lines beyond NUM_SLOTS are ignored, and missing lines leave those slots empty.
            for (int i = 0; i < NUM_SLOTS && i < lines.size(); i++) {
                slotNames[i] = sanitizeName(lines.get(i));
            }
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to read cape slot names: {}", e.getMessage());
        }
    }

    private void saveSlotNames() {
        File f = slotNamesFile();
        if (f == null) return;
        File dir = f.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) return;
        java.util.List<String> lines = new java.util.ArrayList<String>(NUM_SLOTS);
        // Always writes NUM_SLOTS lines, empty for unnamed slots, so line i is still slot i when
        // read back.
        for (int i = 0; i < NUM_SLOTS; i++) lines.add(slotNames[i] == null ? "" : slotNames[i]);
        try {
            Files.write(f.toPath(), lines);
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to write cape slot names: {}", e.getMessage());
        }
    }

    private static File slotNamesFile() {
        // With no game directory no path can be built, and callers then skip reading or writing.
        File mcDir = Minecraft.func_71410_x().field_71412_D;
        if (mcDir == null) return null;
        return new File(new File(mcDir, FOLDER_NAME), SLOT_NAMES_FILENAME);
    }

    /** Global toggle: whether the player's own cape is rendered (default on). */
    public boolean isOwnCapeEnabled() {
        File f = enabledFlagFile();
        if (f == null || !f.isFile()) return true;
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            // Only an explicit '0' first byte disables; an empty file or a read error counts as
            // on.
            return data.length == 0 || data[0] != '0';
        } catch (IOException e) {
            return true;
        }
    }

    /** Persists the cape on/off toggle. */
    public boolean setOwnCapeEnabled(boolean enabled) {
        File f = enabledFlagFile();
        if (f == null) return false;
        File dir = f.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) return false;
        try {
            Files.write(f.toPath(), new byte[]{ (byte) (enabled ? '1' : '0') });
            return true;
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to write cape enabled flag: {}", e.getMessage());
            return false;
        }
    }

    public boolean saveOwnCape(byte[] pngBytes) {
        // Writes to whichever slot is active at the moment of the call.
        return saveSlotBytes(getActiveSlot(), pngBytes);
    }

    /** Writes bytes to the given save slot; invalidates its cached preview. */
    public boolean saveSlotBytes(int slot, byte[] pngBytes) {
        if (slot < 0 || slot >= NUM_SLOTS) return false;
        File f = slotFile(slot);
        if (f == null) return false;
        File dir = f.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) return false;
        try {
            Files.write(f.toPath(), pngBytes);
            // The preview is cleared only after a successful write, so the next getSlotPreview
            // re-reads the file.
            invalidateSlotPreview(slot);
            return true;
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to write cape slot {}: {}", slot, e.getMessage());
            return false;
        }
    }

    /**
     * Front-face preview pixels of a save slot (10x16 ints read from the image starting
     * at (1, 1)), or null if the slot holds no usable cape. Cached per slot.
     */
    public int[] getSlotPreview(int slot) {
        if (slot < 0 || slot >= NUM_SLOTS) return null;
        // A slot that was already looked up returns its cached result, including null for a
        // missing or unusable cape.
        if (slotPreviewsLoaded[slot]) return slotPreviews[slot];
        // Marked before reading so that failures are cached as null too.
        slotPreviewsLoaded[slot] = true;
        byte[] bytes = readSlotBytes(slot);
        if (bytes == null) return null;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // Needs at least 22 by 17 pixels; the preview reads only columns 1 to 10 and rows 1 to
            // 16, which fit inside that.
            if (img == null || img.getWidth() < 22 || img.getHeight() < 17) {
                return null;
            }
            // 10 wide by 16 high, row-major: preview index y * 10 + x holds image pixel (1 + x, 1
            // + y), so index 0 is pixel (1, 1) and index 159 is pixel (10, 16).
            int[] preview = new int[160];
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 10; x++) {
                    preview[y * 10 + x] = img.getRGB(1 + x, 1 + y);
                }
            }
            slotPreviews[slot] = preview;
            return preview;
        } catch (IOException e) {
            return null;
        }
    }

    private void invalidateSlotPreview(int slot) {
        if (slot >= 0 && slot < NUM_SLOTS) {
            slotPreviewsLoaded[slot] = false;
            slotPreviews[slot] = null;
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires in two phases; work runs only in the END phase, so once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ResourceLocation toDelete;

        // Deferred deletes run before this tick's uploads.
        while ((toDelete = pendingDeletes.poll()) != null) {
            ClientTextureUtil.deleteAndForget(Minecraft.func_71410_x().func_110434_K(), toDelete);
        }

        Pending p;
        while ((p = pending.poll()) != null) {
            // Pixels are released as soon as an item leaves the queue, whether it is then uploaded
            // or dropped.
            releasePendingPixels(p.pixels);
            // Stale items from an older session or a superseded revision are dropped without
            // creating a texture.
            if (p.generation != sessionGeneration.get() || !isCurrentRevision(p.owner, p.revision)) {
                capeRevisions.remove(p.owner, Long.valueOf(p.revision));
                continue;
            }
            try {
                DynamicTexture dyn = new DynamicTexture(p.image);
                String name = "btb_cape";
                TextureManager textureManager = Minecraft.func_71410_x().func_110434_K();
                ResourceLocation rl = textureManager.func_110578_a(
                        name, dyn);
                synchronized (textureLock) {
                    // Replacing an owner's entry frees the old texture and subtracts its pixels,
                    // so the total keeps matching the entries.
                    TextureEntry old = textures.put(p.owner, new TextureEntry(rl, p.pixels));
                    evictedOwners.remove(p.owner);
                    cachedTexturePixels += p.pixels;
                    if (old != null) {
                        cachedTexturePixels -= old.pixels;
                        ClientTextureUtil.deleteAndForget(textureManager, old.location);
                    }
                    java.util.Iterator<java.util.Map.Entry<UUID, TextureEntry>> iterator =
                            textures.entrySet().iterator();
                    // Evicts from the least recently used end until both caps hold. A queued image
                    // is at most the pixel cap, so the loop always stops before reaching the newly
                    // added last entry.
                    while ((textures.size() > MAX_CACHED_TEXTURES
                            || cachedTexturePixels > MAX_CACHED_TEXTURE_PIXELS) && iterator.hasNext()) {
                        java.util.Map.Entry<UUID, TextureEntry> eldestEntry = iterator.next();
                        UUID evictedOwner = eldestEntry.getKey();
                        TextureEntry eldest = eldestEntry.getValue();
                        iterator.remove();
                        cachedTexturePixels -= eldest.pixels;
                        ClientTextureUtil.deleteAndForget(textureManager, eldest.location);
                        // Remembers the owner so a later getCapeTexture or hasCape asks for the
                        // cape again.
                        markEvictedLocked(evictedOwner);
                    }
                }
            } catch (Throwable t) {
                // Any failure, including errors, skips only this cape, and the loop goes on with
                // the next one.
                OnePointSevenMod.LOG.warn("Failed to create GL texture for cape {}: {}",
                        p.owner, t.getMessage());
            } finally {
                // Clears this revision whether or not the upload succeeded; the two-argument
                // remove keeps a newer one.
                capeRevisions.remove(p.owner, Long.valueOf(p.revision));
            }
        }
    }

    /**
     * Invalidates the current session, drops decoded capes not yet uploaded, and
     * schedules all cached textures for deletion on the next client tick.
     */
    public void onLeaveWorld() {
        // The generation is bumped first so decodes still running on the disk thread are
        // discarded, either at decode or when their queued item is polled.
        invalidateSession();
        Pending queued;
        while ((queued = pending.poll()) != null) releasePendingPixels(queued.pixels);
        // GL deletion is deferred to the next tick through pendingDeletes instead of being done
        // here.
        synchronized (textureLock) {
            for (TextureEntry entry : textures.values()) {
                pendingDeletes.offer(entry.location);
            }
            textures.clear();
            evictedOwners.clear();
            cachedTexturePixels = 0L;
        }
        // With every revision cleared, any decode still in flight also fails isCurrentRevision.
        capeRevisions.clear();
    }

    /**
     * Drops the owner's texture and evicted marker and queues the GL delete for the next tick.
     */
    private void forgetCape(UUID owner) {
        final TextureEntry existing;
        synchronized (textureLock) {
            existing = textures.remove(owner);
            evictedOwners.remove(owner);
            if (existing != null) cachedTexturePixels -= existing.pixels;
        }
        if (existing != null) pendingDeletes.offer(existing.location);
    }

    /**
     * Compare-and-set loop that reserves only while the total stays within the cap and retries if
     * another thread changed it. With 8,000,000 already reserved, a 400,000-pixel image is refused
     * because 8,400,000 is more than 8,388,608.
     */
    private boolean reservePendingPixels(long pixels) {
        if (pixels <= 0L || pixels > MAX_PENDING_TEXTURE_PIXELS) return false;
        while (true) {
            long current = pendingTexturePixels.get();
            if (current + pixels > MAX_PENDING_TEXTURE_PIXELS) return false;
            if (pendingTexturePixels.compareAndSet(current, current + pixels)) return true;
        }
    }

    /**
     * True only if this revision is still the newest recorded for the owner; a missing entry
     * counts as stale.
     */
    private boolean isCurrentRevision(UUID owner, long revision) {
        Long current = capeRevisions.get(owner);
        return current != null && current.longValue() == revision;
    }

    /**
     * Caller must hold textureLock. Removes the least recently accessed markers until at most
     * MAX_EVICTED_MARKERS remain.
     */
    private void markEvictedLocked(UUID owner) {
        evictedOwners.put(owner, Boolean.TRUE);
        while (evictedOwners.size() > MAX_EVICTED_MARKERS) {
            java.util.Iterator<UUID> iterator = evictedOwners.keySet().iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Clamps the total back to 0 if it went negative; the compare-and-set leaves it alone if
     * another thread changed it meanwhile.
     */
    private void releasePendingPixels(long pixels) {
        long remaining = pendingTexturePixels.addAndGet(-pixels);
        if (remaining < 0L) pendingTexturePixels.compareAndSet(remaining, 0L);
    }

    /**
     * Static, so the purge runs at most once per JVM.
     */
    private static final AtomicBoolean cachePurged = new AtomicBoolean(false);

    private void purgeReceivedCapeCacheOnce() {
        // Only the first caller gets past this check.
        if (!cachePurged.compareAndSet(false, true)) return;
        diskIO.submit(() -> {
            File mcDir = Minecraft.func_71410_x().field_71412_D;
            if (mcDir == null) return;
            File[] files = new File(mcDir, FOLDER_NAME).listFiles();
            if (files == null) return;
            int removed = 0;
            for (File f : files) {
                // Deletes only files named as a UUID followed by .png, so slot, name and flag
                // files in the same folder are kept.
                if (f.isFile() && f.getName().matches(
                        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.png")
                        && f.delete()) removed++;
            }
            if (removed > 0) {
                OnePointSevenMod.LOG.info("Purged {} legacy received-cape cache files", removed);
            }
        });
    }

    private static File slotFile(int slot) {
        File mcDir = Minecraft.func_71410_x().field_71412_D;
        if (mcDir == null) return null;
        // Locale.ROOT keeps the digit ASCII whatever the default locale is; slot 3 maps to
        // cape_slot_3.png.
        return new File(new File(mcDir, FOLDER_NAME),
            String.format(java.util.Locale.ROOT, SLOT_FILENAME_FORMAT, slot));
    }

    private static File activeSlotFile() {
        File mcDir = Minecraft.func_71410_x().field_71412_D;
        if (mcDir == null) return null;
        return new File(new File(mcDir, FOLDER_NAME), ACTIVE_SLOT_FILENAME);
    }

    /** Copies the pre-slot own_cape.png into slot 0 the first time it is needed. */
    private static void migrateLegacyCape(File slot0File) {
        File mcDir = Minecraft.func_71410_x().field_71412_D;
        if (mcDir == null) return;
        File legacy = new File(new File(mcDir, FOLDER_NAME), LEGACY_CAPE_FILENAME);
        // With no legacy file there is nothing to migrate, and slot 0 stays missing.
        if (!legacy.isFile()) return;
        try {
            File dir = slot0File.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) return;
            // Copy, not move, so the legacy file stays in place; callers invoke this only when
            // slot 0 is not a regular file.
            Files.copy(legacy.toPath(), slot0File.toPath());
            OnePointSevenMod.LOG.info("Migrated legacy own_cape.png to cape slot 0");
        } catch (IOException e) {
            OnePointSevenMod.LOG.warn("Failed to migrate legacy cape file: {}", e.getMessage());
        }
    }

    private static File enabledFlagFile() {
        File mcDir = Minecraft.func_71410_x().field_71412_D;
        if (mcDir == null) return null;
        return new File(new File(mcDir, FOLDER_NAME), OWN_CAPE_ENABLED_FILENAME);
    }

    /**
     * Decoded image waiting for upload, tagged with the generation and revision it was decoded
     * under and its pixel count for the queued budget.
     */
    private static final class Pending {
        final UUID owner;
        final BufferedImage image;
        final int generation;
        final long revision;
        final long pixels;
        Pending(UUID owner, BufferedImage image, int generation, long revision, long pixels) {
            this.owner = owner;
            this.image = image;
            this.generation = generation;
            this.revision = revision;
            this.pixels = pixels;
        }
    }

    /**
     * Cached texture location plus its pixel count, so replacement and eviction can keep
     * cachedTexturePixels exact.
     */
    private static final class TextureEntry {
        final ResourceLocation location;
        final long pixels;

        TextureEntry(ResourceLocation location, long pixels) {
            this.location = location;
            this.pixels = pixels;
        }
    }
}
