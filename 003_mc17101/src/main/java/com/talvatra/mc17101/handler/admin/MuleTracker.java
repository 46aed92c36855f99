/*
 * Finds entities that carry a name across every loaded world and reports them to the command
 * sender. scan first collects matches among loaded entities on the calling thread. It also records
 * each dimension's region folder, the player-data folder and the players now online. A single
 * daemon worker then reads region files and parked mounts through SavedWorldFiles and passes each
 * saved entity tag to addSavedEntity. deliver hands both hit lists back to the server thread,
 * where present logs a summary and sends at most MAX_CHAT_LINES hit lines to chat; RUNNING allows
 * one scan at a time, set in scan and cleared only in deliver.
 */
package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.OnePointSevenMod;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.WorldServer;

/**
 * Locates named horses (or, with allKinds, any named living entity) across the world --
 * loaded entities plus unloaded chunks read straight out of region files and mounts
 * parked with offline players. All file I/O runs on a single background thread;
 * results re-enter the server thread via ServerThreadUtil.
 */
public final class MuleTracker {

    /**
     * Guards against overlapping scans: scan claims it with compareAndSet and deliver releases it,
     * so a request made while a sweep is in flight is refused with a chat message instead of being
     * queued.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * Upper bound on hit lines per scan; with 45 hits, 30 lines are sent followed by one line
     * reporting 15 more.
     */
    private static final int MAX_CHAT_LINES = 30;

    /**
     * A single thread runs submitted sweeps one after another in submission order, queueing any
     * later task behind the current one.
     */
    private static final ExecutorService SCAN_WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(
                r,
                "BTB-MuleTracker");
            // Daemon, so a running or pending sweep does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        }
    });

    private MuleTracker() {}

    /**
     * Immutable record of one match, built either from a loaded entity (live true, rider null) or
     * from a saved tag (live false). present shows typeKey for horses and kind for every other
     * entity, so exactly one of the two is set.
     */
    private static final class Hit {

        final String typeKey; // language key like "commands.btb.mules_type_mule"; null for generic from-findpet hits.
        final String name;
        final String ownerUuid;
        final boolean tame;
        final int x;
        final int y;
        final int z;
        final String dimension;
        final boolean live;
        final UUID uuid;
        final String kind; // entity kind for non-horse hits (from findpet)
        final UUID rider; // non-null when found mounted on a parked player (offline saddle claim)

        Hit(String typeKey, String name, String ownerUuid, boolean tame, int x, int y, int z, String dimension,
            boolean live, UUID uuid, String kind, UUID rider) {
            this.typeKey = typeKey;
            this.name = name;
            this.ownerUuid = ownerUuid;
            this.tame = tame;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dimension = dimension;
            this.live = live;
            this.uuid = uuid;
            this.kind = kind;
            this.rider = rider;
        }
    }

    private static String simpleKind(Object entity) {
        return kindOf(entity.getClass());
    }

    /**
     * Display kind for a saved entity id: the id is resolved to a class through EntityList's map
     * and that class's name is used. An unmapped id falls back to the id itself, trimmed the same
     * way, and a null or empty id yields ?.
     */
    private static String simpleKind(String id) {
        if (id == null || id.isEmpty()) return "?";
        // Reverse lookup entity name -> class via the public stringToClassMapping map;
        Object cls = EntityList.field_75625_b.get(id);
        if (cls instanceof Class) {
            return kindOf((Class<?>) cls);
        }
        // Fallback: strip "Entity" prefix.
        return id.startsWith("Entity") ? id.substring(6) : id;
    }

    /**
     * Drops the six-character Entity prefix when present, so EntityWolf becomes Wolf; names
     * without the prefix pass through unchanged.
     */
    private static String kindOf(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.startsWith("Entity") ? name.substring(6) : name;
    }

    /**
     * Pairs a dimension's region folder with the dimension name shown in results, so the worker
     * can sweep files without touching the world objects.
     */
    private static final class DimSource {

        final File regionDir;
        final String dimension;

        DimSource(File regionDir, String dimension) {
            this.regionDir = regionDir;
            this.dimension = dimension;
        }
    }

    /** Searches for named horses only. */
    public static void scan(ICommandSender sender, String nameFilter) {
        scan(sender, nameFilter, false);
    }

    /**
     * Phase 1 reads world state on the caller's thread; the later phases run on SCAN_WORKER. The
     * collections built here are handed to the worker, which reads liveSeen, sources,
     * dimensionNames and online and appends to diskHits and namedTotal.
     */
    public static void scan(final ICommandSender sender, final String nameFilter, final boolean allKinds) {
        // compareAndSet makes the check and the claim one atomic step, so two concurrent calls
        // cannot both start a sweep.
        if (!RUNNING.compareAndSet(false, true)) {
            sender.func_145747_a(new ChatComponentTranslation("commands.btb.mules_scan_running"));
            return;
        }
        // Entities written back into their region files at this very moment would miss
        // the sweep; flush all pending chunk writes first.
        SavedWorldFiles.flushPendingChunkWrites();

        // Phase 1 -- live: every matching entity currently loaded, on the server thread.
        final List<Hit> liveHits = new ArrayList<>();
        // UUIDs of live matches; addSavedEntity drops saved tags with these UUIDs so a loaded
        // entity is not listed a second time from its chunk data.
        final Set<UUID> liveSeen = new HashSet<>();
        final List<DimSource> sources = new ArrayList<>();
        // Maps numeric dimension id to display name, because a parked mount records only the id.
        final Map<Integer, String> dimensionNames = new HashMap<>();
        // One-element array so the anonymous Runnable and the helpers all increment the same
        // counter across both phases.
        final int[] namedTotal = new int[1];
        for (Object w : MinecraftServer.func_71276_C().field_71305_c) {
            WorldServer world = (WorldServer) w;
            // Null slots in the world array are skipped.
            if (world == null) continue;
            String dimension = world.field_73011_w.func_80007_l();
            dimensionNames.put(world.field_73011_w.field_76574_g, dimension);
            for (Object obj : world.field_72996_f) {
                // Non-living entities are always skipped; non-horses are skipped unless allKinds
                // is set.
                if (!(obj instanceof EntityLiving) || (!allKinds && !(obj instanceof EntityHorse))) {
                    continue;
                }
                EntityLiving horse = (EntityLiving) obj;

                if (!horse.func_94056_bM()) continue;
                String name = horse.func_94057_bL();
                // Counted before the filter is applied, so present can tell "nothing matched the
                // filter" (none_filtered with this total) from "nothing to match" (none); three
                // candidates with no match report 3.
                namedTotal[0]++;
                if (!matches(name, nameFilter)) continue;
                // Horse-only fields (type key, owner, tame) are filled only for EntityHorse; other
                // kinds leave them null or false and carry a kind string instead.
                boolean isHorse = horse instanceof EntityHorse;
                liveSeen.add(
                    horse.func_110124_au());
                // Math.floor puts negative positions in the right block: -0.5 becomes -1, where a
                // plain int cast would give 0.
                liveHits.add(
                    new Hit(
                        isHorse ? typeKey(((EntityHorse) horse).func_110265_bP()) : null,
                        name,
                        isHorse ? ((EntityHorse) horse).func_152119_ch() : null,
                        isHorse && ((EntityHorse) horse).func_110248_bS(),
                        (int) Math.floor(horse.field_70165_t),
                        (int) Math.floor(horse.field_70163_u),
                        (int) Math.floor(horse.field_70161_v),
                        dimension,
                        true,
                        horse.func_110124_au(),
                        isHorse ? null : simpleKind(horse),
                        null));
            }
            // Region folder derivation: without a save subfolder the save directory itself is
            // used, otherwise saveDir/subfolder, and region is appended in both cases.
            File saveDir = world.func_72860_G()
                .func_75765_b();
            String subfolder = world.field_73011_w.getSaveFolder();
            File dimDir = subfolder == null ? saveDir : new File(saveDir, subfolder);
            sources.add(
                new DimSource(new File(dimDir, "region"), dimension));
        }
        // Phase 2 -- mounts parked in saved player files, read on the background thread.
        final File playerDir = SavedWorldFiles.playerDataDir();
        // Mounts parked with players who are online right now are skipped.
        final Set<UUID> online = new HashSet<>();
        // Snapshot of players online when the scan starts; the worker skips their parked mounts
        // and does not see anyone who joins or leaves later.
        for (Object player : MinecraftServer.func_71276_C()
            .func_71203_ab()
            .field_72404_b) {
            online.add(
                ((Entity) player).func_110124_au());
        }

        // Phase 3 -- background: scan all chunks in saved regions (the bulk of the work).
        sender.func_145747_a(new ChatComponentTranslation(keyPrefix(allKinds) + "scan_started"));
        // Everything below runs on the worker; the captured collections are next read on the
        // server thread only when present runs after the worker finishes.
        SCAN_WORKER.execute(new Runnable() {

            public void run() {
                List<Hit> diskHits = new ArrayList<>();
                // Sum of the unreadable-chunk counts returned for every region folder.
                int badChunks = 0;
                long start = System.nanoTime();
                // A RuntimeException ends the sweep early, but the hits found so far are still
                // delivered and RUNNING is still released through deliver.
                try {
                    for (DimSource src : sources) {
                        badChunks += sweepRegionDir(src, nameFilter, liveSeen, diskHits, namedTotal, allKinds);
                    }

                    // Entities parked with offline players, stored in their player files.
                    for (SavedWorldFiles.ParkedMount parked : SavedWorldFiles.readParkedMounts(playerDir)) {
                        if (online.contains(parked.rider)) continue;
                        // An unknown dimension id falls back to DIM plus the id, so id 7 with no
                        // loaded world is shown as DIM7.
                        String dim = dimensionNames.get(parked.dimension);
                        addSavedEntity(
                            parked.tag,
                            dim == null ? "DIM" + parked.dimension : dim,
                            nameFilter,
                            liveSeen,
                            diskHits,
                            namedTotal,
                            allKinds,
                            parked.rider);
                    }
                } catch (RuntimeException t) {
                    OnePointSevenMod.LOG.error("Mule tracker sweep failed", t);
                }
                // Elapsed time of the worker phase only, converted from nanoseconds; 2,500,000,000
                // ns is reported as 2500 ms.
                long ms = (System.nanoTime() - start) / 1_000_000L;
                deliver(sender, liveHits, diskHits, badChunks, ms, namedTotal[0], allKinds);
            }
        });
    }

    /**
     * Case-insensitive substring match; a null or empty filter matches everything, even a null
     * name, while a non-empty filter never matches a null name. Filter bell matches Bella.
     */
    private static boolean matches(String name, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        return name != null && name.toLowerCase()
            .contains(filter.toLowerCase());
    }

    /**
     * Maps the horse type value to its language key: 1 to 4 give donkey, mule, zombie and
     * skeleton, and any other value, 0 included, falls through to horse.
     */
    private static String typeKey(int type) {
        switch (type) {
            case 1:
                return "commands.btb.mules_type_donkey";
            case 2:
                return "commands.btb.mules_type_mule";
            case 3:
                return "commands.btb.mules_type_zombie";
            case 4:
                return "commands.btb.mules_type_skeleton";
            default:
                return "commands.btb.mules_type_horse";
        }
    }

    // ---------------------------------------------------------------------------
    // Anvil region file parsing (.mca reader)
    // ---------------------------------------------------------------------------

    // Sweeps every .mca in one dimension's region folder (background thread); returns the
    // count of unreadable chunks.
    private static int sweepRegionDir(DimSource src, String nameFilter, Set<UUID> liveSeen, List<Hit> out,
        int[] namedTotal, boolean allKinds) {
        // listFiles returns null when the path is not a readable directory; that case counts as
        // zero unreadable chunks.
        File[] files = src.regionDir.listFiles();
        if (files == null) return 0;
        int badChunks = 0;
        for (File file : files) {
            // Only regular files ending in .mca are read; subfolders and other files are ignored.
            if (!file.isFile() || !file.getName()
                .endsWith(".mca")) continue;

            badChunks += sweepRegionFile(file, src.dimension, nameFilter, liveSeen, out, namedTotal, allKinds);
        }
        return badChunks;
    }

    /** Reads one Anvil region file (see {@link SavedWorldFiles#readRegionEntities}). */
    private static int sweepRegionFile(File file, String dimension, String nameFilter, Set<UUID> liveSeen,
        List<Hit> out, int[] namedTotal, boolean allKinds) {
        try {
            // Entity tags reach addSavedEntity through the lambda, with a null rider. The returned
            // count becomes this file's bad-chunk count, while any exception counts the whole file
            // as one bad chunk.
            return SavedWorldFiles.readRegionEntities(file,
                tag -> addSavedEntity(tag, dimension, nameFilter, liveSeen, out, namedTotal, allKinds, null));
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Mule tracker could not read region file {}", file.getName());
            return 1;
        }
    }

    /**
     * Shared by the region sweep (rider null) and parked mounts (rider set). It follows the same
     * order as the live phase: kind gate, name check and count, filter, then it drops UUIDs
     * already seen live and tags with fewer than three position entries.
     */
    private static void addSavedEntity(NBTTagCompound tag, String dimension, String nameFilter, Set<UUID> liveSeen,
        List<Hit> out, int[] namedTotal, boolean allKinds, UUID rider) {
        String id = tag.func_74779_i("id");
        boolean isHorse = "EntityHorse".equals(id);
        if (!allKinds && !isHorse) return;
        String name = tag.func_74779_i("CustomName");
        if (name == null || name.isEmpty()) return;
        namedTotal[0]++;
        if (!matches(name, nameFilter)) return;

        // Rebuilt from the most and least significant halves stored in the tag, so it compares
        // equal to the UUID of the same entity when loaded.
        UUID uuid = new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast"));
        if (liveSeen.contains(uuid)) return; // the live entry is fresher

        NBTTagList pos = tag.func_150295_c("Pos", 6);
        // A position list shorter than three entries is dropped without counting as a bad chunk,
        // although namedTotal has already counted it.
        if (pos.func_74745_c() < 3) return;
        out.add(
            new Hit(
                isHorse ? typeKey(tag.func_74762_e("Type")) : null,
                name,
                isHorse ? tag.func_74779_i("OwnerUUID") : null,
                isHorse && tag.func_74767_n("Tame"),
                (int) Math.floor(pos.func_150309_d(0)),
                (int) Math.floor(pos.func_150309_d(1)),
                (int) Math.floor(pos.func_150309_d(2)),
                dimension,
                false,
                uuid,
                isHorse ? null : simpleKind(id),
                rider));
    }

    // ---------------------------------------------------------------------------
    // Results (hops to the server thread)
    // ---------------------------------------------------------------------------

    private static String keyPrefix(boolean allKinds) {
        // Selects the message family for the start message and for present's header and empty
        // results: findpet keys for allKinds scans, mules keys otherwise. Hit lines, states and
        // the more line use mules keys in both cases.
        return allKinds ? "commands.btb.findpet_" : "commands.btb.mules_";
    }

    // Presents on the server thread; RUNNING is released even when presenting or scheduling fails.
    private static void deliver(final ICommandSender sender, final List<Hit> liveHits, final List<Hit> diskHits,
        final int badChunks, final long ms, final int namedTotal, final boolean allKinds) {
        // RUNNING is released on two failure paths: if presenting throws inside the task
        // (finally), or if scheduling itself throws (catch). Without both, every later scan would
        // be refused with scan_running.
        try {
            ServerThreadUtil.addScheduledTask(new Runnable() {

                public void run() {
                    try {
                        present(sender, liveHits, diskHits, badChunks, ms, namedTotal, allKinds);
                    } finally {
                        RUNNING.set(false);
                    }
                }
            });
        } catch (RuntimeException t) {
            RUNNING.set(false);
        }
    }

    private static void present(ICommandSender sender, List<Hit> liveHits, List<Hit> diskHits, int badChunks,
        long ms, int namedTotal, boolean allKinds) {
        final String p = keyPrefix(allKinds);
        // Live hits come first, then disk hits, so chat lists loaded entities before saved ones
        // and the line cap cuts saved ones first.
        List<Hit> hits = new ArrayList<>(liveHits);
        hits.addAll(diskHits);

        // Console receives the full result (hit coordinates + scan stats) even when chat caps.
        OnePointSevenMod.LOG.info(
            "Mule tracker: {} match(es) of {} named animal(s) total ({} live, {} from saved chunks and player files), {} unreadable chunk(s), {} ms",
            hits.size(),
            namedTotal,
            liveHits.size(),
            diskHits.size(),
            badChunks,
            ms);

        if (hits.isEmpty()) {
            // Named animals exist but none match the filter, or there are none at all.
            if (namedTotal > 0) {
                sender
                    .func_145747_a(new ChatComponentTranslation(p + "none_filtered", Integer.valueOf(namedTotal)));
            } else {
                sender.func_145747_a(new ChatComponentTranslation(p + "none"));
            }
            return;
        }
        // A UUID found twice (live + saved, or twice in the save files) marks every copy
        // of it as a duplicate.
        java.util.Set<UUID> seenUuids = new java.util.HashSet<>();
        java.util.Set<UUID> duplicates = new java.util.HashSet<>();
        // A separate pass before printing is needed so that the first occurrence of a UUID, seen
        // before its twin, is also marked as a duplicate.
        for (Hit h : hits) {
            if (!seenUuids.add(h.uuid)) duplicates.add(h.uuid);
        }
        if (!duplicates.isEmpty()) {
            OnePointSevenMod.LOG
                .warn("Mule tracker: {} animal(s) exist twice (same UUID)", duplicates.size());
        }

        // Owner and rider names are resolved against the first world slot; if that slot is null,
        // owners show as ? and riders as their raw UUID.
        WorldServer overworld = MinecraftServer.func_71276_C().field_71305_c[0];
        sender.func_145747_a(new ChatComponentTranslation(p + "header", Integer.valueOf(hits.size())));
        int shown = 0;
        for (Hit h : hits) {
            // Checked before sending, so exactly MAX_CHAT_LINES hit lines go out and the more line
            // carries the remaining count.
            if (shown >= MAX_CHAT_LINES) {
                sender.func_145747_a(
                    new ChatComponentTranslation(
                        "commands.btb.mules_more",
                        Integer.valueOf(hits.size() - shown)));
                break;
            }
            String owner = "";
            // Owner brackets appear only for tame hits; untamed horses and all non-horses (tame
            // false) get an empty string.
            if (h.tame) {
                String ownerName = overworld == null ? null
                    : DeathLogger.ownerName(overworld, h.ownerUuid);
                owner = " [" + (ownerName == null ? "?" : ownerName) + "]";
            }
            String riderName = null;
            if (h.rider != null) {
                // Falls back to the raw UUID when no name can be resolved.
                riderName = overworld == null ? null : DeathLogger.ownerName(overworld, h.rider.toString());
                if (riderName == null) riderName = h.rider.toString();
            }
            // One state word for the whole line: duplicate, live, in an offline player's saddle, or saved.
            net.minecraft.util.IChatComponent state = duplicates.contains(h.uuid)
                ? new ChatComponentTranslation("commands.btb.mules_state_dup")
                : h.live ? new ChatComponentTranslation("commands.btb.mules_state_live") : riderName != null
                    ? new ChatComponentTranslation("commands.btb.mules_state_saddle", riderName)
                    : new ChatComponentTranslation("commands.btb.mules_state_saved");
            // Non-horse hits show their kind as plain text; horses show their translated type key.
            net.minecraft.util.IChatComponent line = new ChatComponentTranslation(
                "commands.btb.mules_line",
                h.typeKey == null ? new ChatComponentText(h.kind)
                    : new ChatComponentTranslation(h.typeKey),
                h.name,
                owner,
                Integer.valueOf(h.x),
                Integer.valueOf(h.y),
                Integer.valueOf(h.z),
                h.dimension,
                state);
            sender.func_145747_a(line);
            // Machine-readable twin of the chat line (scrollable log, greppable by dim).
            OnePointSevenMod.LOG.info(
                "Mule tracker hit: {} \"{}\"{} at {}, {}, {} ({}, {}{}) uuid={}",
                h.typeKey == null ? h.kind : h.typeKey.substring(h.typeKey.lastIndexOf('_') + 1),
                h.name,
                owner,
                h.x,
                h.y,
                h.z,
                h.dimension,
                h.live ? "live" : riderName != null ? "in " + riderName + "'s saddle, offline" : "saved",
                duplicates.contains(h.uuid) ? ", DUPLICATE" : "",
                h.uuid);
            // Counts only the lines actually sent; it feeds both the cap check and the remaining
            // count.
            shown++;
        }
    }

}
