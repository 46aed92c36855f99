/*
 * Keeps per-world provenance for wiki statistics: for each tracked stat key, the epoch millisecond
 * from which its counter is reliable (0 means no claimed start) and whether players already held
 * values before then. beginSession loads or creates the record from the Overworld, runs the
 * one-time legacy cauldron migration, drops untracked keys, classifies new keys by scanning player
 * stats files, repairs older provenance, normalizes starts to rollout values, and then publishes
 * the record through the static active field. capture hands out immutable copies of that state.
 * func_76184_a and func_76187_b move it to and from NBT under size caps.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.SupplementalStats;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldSavedData;
import net.minecraft.world.WorldServer;

public final class WikiStatsSupplemental extends WorldSavedData {
    private static final String DATA_NAME = "btb_wikistats_supplemental";
    private static final String ENTRIES_KEY = "Entries";
    private static final String STAT_KEY = "Stat";
    private static final String START_KEY = "TrackingStartEpochMillis";
    private static final String HISTORICAL_VALUES_KEY = "HistoricalValuesBeforeTracking";
    private static final String CAULDRON_MIGRATION_KEY = "CauldronLegacyMigrationVersion";
    private static final String PROVENANCE_VERSION_KEY = "ProvenanceVersion";
    private static final int CAULDRON_MIGRATION_VERSION = 1;
    // Stored provenance below this version is run through the start-date repair once.
    private static final int PROVENANCE_VERSION = 6;
    // Start of the current rollout, midnight Europe/Stockholm.
    private static final long CURRENT_ROLLOUT_TRACKING_START_EPOCH_MILLIS = LocalDate.of(2026, 7, 29)
            .atStartOfDay(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli();
    // Start of the October rollout, midnight Europe/Stockholm.
    static final long OCTOBER_ROLLOUT_TRACKING_START_EPOCH_MILLIS = LocalDate.of(2026, 10, 3)
            .atStartOfDay(ZoneId.of("Europe/Stockholm")).toInstant().toEpochMilli();
    /**
     * Cap on entries read from or written to the tag; extra entries are dropped and logged once.
     */
    private static final int MAX_PERSISTED_ENTRIES = 4096;
    /**
     * A directory scan gives up and returns false when more than this many .json files are
     * present.
     */
    private static final int MAX_FILES = 10_000;
    /**
     * 128 MiB budget for the summed byte counts of all stats files read in one scan; going over it
     * makes the scan report failure.
     */
    private static final long MAX_TOTAL_BYTES = 128L * 1024L * 1024L;
    /**
     * Record used by capture; null after resetSession and until beginSession publishes one, and it
     * stays null when the Overworld is unavailable.
     */
    private static WikiStatsSupplemental active;
    /**
     * Both warning flags are static, so each oversized warning appears at most once while the
     * class is loaded; resetSession does not clear them.
     */
    private static boolean oversizedReadWarningLogged;
    private static boolean oversizedWriteWarningLogged;

    /**
     * Maps stat key to start epoch millis. Insertion order is kept, so saved entries come out in a
     * stable order and the 4096 cap keeps the earliest keys.
     */
    private final Map<String, Long> trackingStarts = new LinkedHashMap<>();
    /**
     * Flags are saved only for keys that also have an entry in trackingStarts.
     */
    private final Set<String> historicalValuesBeforeTracking = new LinkedHashSet<>();
    /**
     * Both versions are 0 on a fresh record and are clamped to at least 0 on load, so a new world
     * runs both the migration and the repair.
     */
    private int cauldronMigrationVersion;
    private int provenanceVersion;

    public WikiStatsSupplemental(String name) {
        super(name);
    }

    /**
     * Step order matters: untracked keys are pruned before new keys are classified, the repair
     * then sees the classified starts, and normalization runs last so it overrides any positive
     * start the earlier steps set.
     */
    public static void beginSession(MinecraftServer server, File statsDirectory) {
        // Clearing first means capture returns an empty snapshot throughout setup, and it stays
        // empty if the Overworld is missing.
        resetSession();
        WorldServer world = server == null ? null : server.func_71218_a(0);
        // A null server, a null result from func_71218_a(0) or a null field_72988_C ends setup
        // with only a warning.
        if (world == null || world.field_72988_C == null) {
            OnePointSevenMod.LOG.warn(
                    "Could not initialize supplemental wiki statistic dates because the Overworld is unavailable");
            return;
        }
        // Reuses the record stored under DATA_NAME when one is found; otherwise a fresh record
        // with zeroed versions is passed to func_75745_a.
        WikiStatsSupplemental data = (WikiStatsSupplemental) world.field_72988_C.func_75742_a(
                WikiStatsSupplemental.class, DATA_NAME);
        if (data == null) {
            data = new WikiStatsSupplemental(DATA_NAME);
            world.field_72988_C.func_75745_a(DATA_NAME, data);
        }
        // The version is raised only after migrateCauldron returns, so an IOException leaves it
        // below 1 and the next beginSession tries the migration again.
        if (data.cauldronMigrationVersion < CAULDRON_MIGRATION_VERSION) {
            try {
                LegacyStatsMigrator.Result migration = LegacyStatsMigrator.migrateCauldron(statsDirectory);
                data.cauldronMigrationVersion = CAULDRON_MIGRATION_VERSION;
                data.func_76185_a();
                if (migration.isAlreadyComplete()) {
                    OnePointSevenMod.LOG.info(
                            "Recovered completed legacy cauldron statistic migration from its durable marker");
                } else {
                    OnePointSevenMod.LOG.info(
                            "Migrated {} legacy cauldron values across {} of {} player statistic files ({} -> {})",
                            migration.getMovedValues(), migration.getChangedFiles(),
                            migration.getScannedFiles(), migration.getSourceKey(), migration.getTargetKey());
                }
            } catch (IOException exception) {
                OnePointSevenMod.LOG.error(
                        "Could not safely migrate legacy cauldron statistics; supplemental wiki statistics are disabled for this session",
                        exception);
                // On failure the record is still published with whatever it loaded, but pruning,
                // classification, repair and normalization are all skipped for this session.
                active = data;
                return;
            }
        }
        // Union of both tracked key sets; the LinkedHashSet puts supplemental keys first and drops
        // duplicates.
        Set<String> trackedKeys = new LinkedHashSet<String>(SupplementalStats.trackedStatKeys());
        trackedKeys.addAll(PlayerActionStats.trackedStatKeys());
        // Removing through keySet() also removes the map entries. retainAll returns true only when
        // something was removed, so func_76185_a is called only on a real change.
        if (data.trackingStarts.keySet().retainAll(trackedKeys)) {
            data.func_76185_a();
        }
        // Flags for keys that are no longer tracked are pruned the same way.
        if (data.historicalValuesBeforeTracking.retainAll(trackedKeys)) {
            data.func_76185_a();
        }
        // Scanning player files is costly, so classification runs only when at least one tracked
        // key has no stored start.
        boolean needsInventory = false;
        for (String key : trackedKeys) {
            if (!data.trackingStarts.containsKey(key)) {
                needsInventory = true;
                break;
            }
        }
        if (needsInventory) {
            data.classifyNewKeys(trackedKeys, statsDirectory);
        }
        // Runs every session but returns at once when the stored provenance version is already
        // current.
        data.repairIntroducedTrackingStarts(statsDirectory);
        data.normalizeCurrentRolloutTrackingStarts();
        active = data;
    }

    /**
     * Returns copies, so later changes to the active record do not show through a snapshot; with
     * no active record, every key reads as start 0 with no history.
     */
    static Snapshot capture() {
        WikiStatsSupplemental data = active;
        if (data == null) {
            return new Snapshot(Collections.<String, Long>emptyMap(), Collections.<String>emptySet());
        }
        return new Snapshot(new LinkedHashMap<String, Long>(data.trackingStarts),
                new LinkedHashSet<String>(data.historicalValuesBeforeTracking));
    }

    public static void resetSession() {
        active = null;
    }

    /**
     * Only keys without a stored start are classified; existing entries keep their values.
     * Example: a supplemental key that is not resumed, has no non-zero value in any file and
     * passes a complete scan gets the current rollout start; the same key found non-zero in one
     * file gets 0.
     */
    private void classifyNewKeys(Set<String> trackedKeys, File statsDirectory) {
        Map<String, Boolean> historical = new HashMap<String, Boolean>();
        for (String key : trackedKeys) {
            if (!trackingStarts.containsKey(key)) {
                historical.put(key, Boolean.FALSE);
            }
        }
        // Every entry starts FALSE and the scan can only flip entries to TRUE; if the scan returns
        // false, every non-action key falls back to 0.
        boolean inventoryComplete = scanHistoricalValues(statsDirectory, historical);
        int historicalCount = 0;
        int newCount = 0;
        // Keys treated as reliable from the rollout on even when players already had values; for
        // them, a non-zero history sets the flag instead of forcing a zero start.
        Set<String> resumedKeys = new LinkedHashSet<>(SupplementalStats.resumedMiningStatKeys());
        resumedKeys.addAll(SupplementalStats.introducedCraftStatKeys());
        resumedKeys.addAll(SupplementalStats.introducedUseStatKeys());
        resumedKeys.addAll(SupplementalStats.resumedUseStatKeys());
        resumedKeys.addAll(SupplementalStats.resumedBreakStatKeys());
        for (Map.Entry<String, Boolean> entry : historical.entrySet()) {
            boolean hadHistoricalValues = entry.getValue().booleanValue();
            boolean resumedTracking = resumedKeys.contains(entry.getKey());
            boolean playerAction = PlayerActionStats.trackedStatKeys().contains(entry.getKey());
            // Player-action keys ignore the scan: all-time ones get 0 and the rest get their
            // rollout start. Other keys get the current rollout start only after a complete scan,
            // and only if they had no history or are resumed; otherwise they get 0.
            long start = playerAction
                    ? PlayerActionStats.isDurablyAllTimeStatKey(entry.getKey())
                            ? 0L : actionRolloutStart(entry.getKey())
                    : inventoryComplete && (!hadHistoricalValues || resumedTracking)
                            ? CURRENT_ROLLOUT_TRACKING_START_EPOCH_MILLIS : 0L;
            trackingStarts.put(entry.getKey(), Long.valueOf(start));
            // The flag needs the same complete scan; otherwise any earlier flag for the key is
            // removed.
            if (inventoryComplete && resumedTracking && hadHistoricalValues) {
                historicalValuesBeforeTracking.add(entry.getKey());
            } else {
                historicalValuesBeforeTracking.remove(entry.getKey());
            }
            // Counts go by outcome only, so a 0 start is reported as historical even when it came
            // from an incomplete scan or an all-time action key.
            if (start > 0L) {
                newCount++;
            } else {
                historicalCount++;
            }
        }
        // Always called here, because classification only runs when at least one key lacked a
        // start.
        func_76185_a();
        if (inventoryComplete) {
            OnePointSevenMod.LOG.info(
                    "Classified {} supplemental statistic keys: {} historical and {} starting now",
                    historical.size(), historicalCount, newCount);
        } else {
            OnePointSevenMod.LOG.warn(
                    "Supplemental statistic history could not be inventoried safely; new counters will not claim a tracking start date");
        }
    }

    /**
     * Runs only while provenanceVersion is below PROVENANCE_VERSION. Each warning path returns
     * before the new version is stored, so the repair runs again at the next server start.
     */
    private void repairIntroducedTrackingStarts(File statsDirectory) {
        if (provenanceVersion >= PROVENANCE_VERSION) {
            return;
        }
        Set<String> introducedKeys = SupplementalStats.introducedMiningStatKeys();
        boolean needsRepair = false;
        for (String key : introducedKeys) {
            Long start = trackingStarts.get(key);
            // Only an introduced mining key stored with a start of exactly 0 triggers this step;
            // keys with no entry are left to classification.
            if (start != null && start.longValue() == 0L) {
                needsRepair = true;
                break;
            }
        }
        if (needsRepair) {
            long migrationEpoch;
            try {
                // The marker's epoch replaces the zero starts; a result of 0 or less means there
                // is no marker and is handled like an I/O failure.
                migrationEpoch = LegacyStatsMigrator.cauldronMigrationEpochMillis(statsDirectory);
            } catch (IOException exception) {
                OnePointSevenMod.LOG.warn(
                        "Could not recover supplemental statistic start dates from the cauldron migration marker; the repair will retry next server start",
                        exception);
                return;
            }
            if (migrationEpoch <= 0L) {
                OnePointSevenMod.LOG.warn(
                        "Could not recover supplemental statistic start dates because the cauldron migration marker is missing; the repair will retry next server start");
                return;
            }
            // Later in beginSession, normalization rewrites every positive start that differs from
            // the key's rollout value, so these marker dates are replaced in the same session
            // unless they already match it.
            int repaired = 0;
            for (String key : introducedKeys) {
                Long start = trackingStarts.get(key);
                if (start != null && start.longValue() == 0L) {
                    trackingStarts.put(key, Long.valueOf(migrationEpoch));
                    repaired++;
                }
            }
            OnePointSevenMod.LOG.info(
                    "Recovered start dates for {} supplemental statistic keys from the durable migration marker",
                    repaired);
        }
        // Resumed vanilla keys stored with no start get the current rollout date,
        // remembering whether any player already had a value for them.
        Set<String> repairedVanillaKeys = new LinkedHashSet<>(SupplementalStats.resumedMiningStatKeys());
        repairedVanillaKeys.addAll(SupplementalStats.introducedCraftStatKeys());
        repairedVanillaKeys.addAll(SupplementalStats.introducedUseStatKeys());
        repairedVanillaKeys.addAll(SupplementalStats.resumedUseStatKeys());
        repairedVanillaKeys.addAll(SupplementalStats.resumedBreakStatKeys());
        // Only keys stored with a start of 0 are collected; if there are none, the scan is skipped
        // and this step changes nothing.
        Map<String, Boolean> historical = new LinkedHashMap<String, Boolean>();
        for (String key : repairedVanillaKeys) {
            Long start = trackingStarts.get(key);
            if (start != null && start.longValue() == 0L) {
                historical.put(key, Boolean.FALSE);
            }
        }
        if (!historical.isEmpty()) {
            // An incomplete scan aborts before any of these keys change and leaves the version
            // below current.
            if (!scanHistoricalValues(statsDirectory, historical)) {
                OnePointSevenMod.LOG.warn(
                        "Could not safely inventory repaired vanilla statistic history; provenance repair will retry next server start");
                return;
            }
            // Unlike classifyNewKeys, every collected key gets the rollout start whatever its
            // history; the scan result only sets or clears the flag.
            for (Map.Entry<String, Boolean> entry : historical.entrySet()) {
                trackingStarts.put(entry.getKey(), Long.valueOf(CURRENT_ROLLOUT_TRACKING_START_EPOCH_MILLIS));
                if (entry.getValue().booleanValue()) {
                    historicalValuesBeforeTracking.add(entry.getKey());
                } else {
                    historicalValuesBeforeTracking.remove(entry.getKey());
                }
            }
            OnePointSevenMod.LOG.info(
                    "Recovered reliable-tracking dates for {} repaired vanilla statistic keys",
                    historical.size());
        }
        // Player-action keys that are not all-time get their rollout start back.
        int repairedActions = 0;
        for (String key : PlayerActionStats.trackedStatKeys()) {
            // All-time keys keep their 0 here, and normalization also forces them to 0.
            if (PlayerActionStats.isDurablyAllTimeStatKey(key)) {
                continue;
            }
            Long start = trackingStarts.get(key);
            // The history flag is cleared whenever the key gets its rollout start.
            if (start != null && start.longValue() == 0L) {
                trackingStarts.put(key, Long.valueOf(actionRolloutStart(key)));
                historicalValuesBeforeTracking.remove(key);
                repairedActions++;
            }
        }
        if (repairedActions > 0) {
            OnePointSevenMod.LOG.info(
                    "Recovered authoritative start dates for {} player-action statistic keys",
                    repairedActions);
        }
        // Stored only when all three steps finish without an early return.
        provenanceVersion = PROVENANCE_VERSION;
        func_76185_a();
    }

    /**
     * Keys marked for the October rollout map to OCTOBER_ROLLOUT_TRACKING_START_EPOCH_MILLIS;
     * every other key, including keys that are not action keys, maps to the current rollout start.
     */
    private static long actionRolloutStart(String key) {
        return PlayerActionStats.isOctoberRolloutStatKey(key)
                ? OCTOBER_ROLLOUT_TRACKING_START_EPOCH_MILLIS
                : CURRENT_ROLLOUT_TRACKING_START_EPOCH_MILLIS;
    }

    /**
     * All-time action keys are forced to start 0 with no history flag, and other keys holding a
     * positive start are set to their rollout value. Zero starts on other keys, and keys with no
     * entry, are left alone, so unscanned history stays unclaimed.
     */
    private void normalizeCurrentRolloutTrackingStarts() {
        Set<String> rolloutKeys = new LinkedHashSet<>(SupplementalStats.trackedStatKeys());
        rolloutKeys.addAll(PlayerActionStats.trackedStatKeys());
        int normalized = 0;
        for (String key : rolloutKeys) {
            Long start = trackingStarts.get(key);
            // An all-time key counts once whether its flag, its start or both changed; a key with
            // no entry gets none created.
            if (PlayerActionStats.isDurablyAllTimeStatKey(key)) {
                boolean changed = historicalValuesBeforeTracking.remove(key);
                if (start != null && start.longValue() != 0L) {
                    trackingStarts.put(key, Long.valueOf(0L));
                    changed = true;
                }
                if (changed) {
                    normalized++;
                }
                continue;
            }
            long rollout = PlayerActionStats.trackedStatKeys().contains(key)
                    ? actionRolloutStart(key) : CURRENT_ROLLOUT_TRACKING_START_EPOCH_MILLIS;
            // Example: an October-rollout action key stored with the current rollout start is
            // moved to the October value and counted.
            if (start != null && start.longValue() > 0L && start.longValue() != rollout) {
                trackingStarts.put(key, Long.valueOf(rollout));
                normalized++;
            }
        }
        if (normalized > 0) {
            OnePointSevenMod.LOG.info(
                    "Normalized {} wiki statistic provenance entries to their authoritative rollout values",
                    normalized);
            func_76185_a();
        }
    }

    /**
     * Sets entries to TRUE for keys with a non-zero value in any stats file and returns whether
     * the inventory was complete. A missing directory counts as complete with no history; a null
     * path, a non-directory, a failed listing, too many files, a read error or too many bytes
     * count as incomplete. Entries may already be TRUE when it returns false, so callers check the
     * result first.
     */
    private static boolean scanHistoricalValues(File statsDirectory, Map<String, Boolean> historical) {
        if (historical.isEmpty()) {
            return true;
        }
        if (statsDirectory == null) {
            return false;
        }
        if (!statsDirectory.exists()) {
            return true;
        }
        if (!statsDirectory.isDirectory()) {
            return false;
        }
        File[] files = statsDirectory.listFiles(new java.io.FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if (files == null || files.length > MAX_FILES) {
            return false;
        }
        // Sorting by name fixes the read order, so the byte limit trips at the same file on every
        // run over the same contents.
        Arrays.sort(files, new java.util.Comparator<File>() {
            public int compare(File left, File right) {
                return left.getName().compareTo(right.getName());
            }
        });
        long totalBytes = 0L;
        for (File file : files) {
            StatsFileReader.Result parsed;
            try {
                parsed = StatsFileReader.read(file);
            } catch (IOException exception) {
                return false;
            }
            // Bytes are added before the values are used, so the file that crosses the limit
            // contributes no history.
            totalBytes += parsed.getByteCount();
            if (totalBytes > MAX_TOTAL_BYTES) {
                return false;
            }
            for (String key : historical.keySet()) {
                Integer value = parsed.getValues().get(key);
                // A stored 0 counts the same as an absent key.
                if (value != null && value.intValue() != 0) {
                    historical.put(key, Boolean.TRUE);
                }
            }
        }
        return true;
    }

    /**
     * Replaces all in-memory state from the tag. Negative versions and starts are clamped to 0;
     * only the first 4096 list entries are read, invalid keys are skipped, and for a duplicated
     * key the first entry wins, flag included.
     */
    public void func_76184_a(NBTTagCompound tag) {
        trackingStarts.clear();
        historicalValuesBeforeTracking.clear();
        cauldronMigrationVersion = Math.max(0, tag.func_74762_e(CAULDRON_MIGRATION_KEY));
        provenanceVersion = Math.max(0, tag.func_74762_e(PROVENANCE_VERSION_KEY));
        NBTTagList entries = tag.func_150295_c(ENTRIES_KEY, 10);
        int count = Math.min(entries.func_74745_c(), MAX_PERSISTED_ENTRIES);
        if (entries.func_74745_c() > MAX_PERSISTED_ENTRIES && !oversizedReadWarningLogged) {
            oversizedReadWarningLogged = true;
            OnePointSevenMod.LOG.warn(
                    "Supplemental wiki statistic provenance contains {} entries; only the bounded first {} can be loaded",
                    entries.func_74745_c(), MAX_PERSISTED_ENTRIES);
        }
        for (int index = 0; index < count; index++) {
            NBTTagCompound entry = entries.func_150305_b(index);
            String key = entry.func_74779_i(STAT_KEY);
            if (validKey(key) && !trackingStarts.containsKey(key)) {
                trackingStarts.put(key, Long.valueOf(Math.max(0L, entry.func_74763_f(START_KEY))));
                if (entry.func_74767_n(HISTORICAL_VALUES_KEY)) {
                    historicalValuesBeforeTracking.add(key);
                }
            }
        }
    }

    /**
     * Writes the versions, then one compound per valid key in trackingStarts order, so a flag
     * whose key has no start is not saved.
     */
    public void func_76187_b(NBTTagCompound tag) {
        tag.func_74768_a(CAULDRON_MIGRATION_KEY, Math.max(0, cauldronMigrationVersion));
        tag.func_74768_a(PROVENANCE_VERSION_KEY, Math.max(0, provenanceVersion));
        NBTTagList entries = new NBTTagList();
        int count = 0;
        for (Map.Entry<String, Long> stored : trackingStarts.entrySet()) {
            if (!validKey(stored.getKey())) {
                continue;
            }
            // Invalid keys are skipped without using up a slot; past the cap the loop stops and
            // later keys are not written.
            if (count < MAX_PERSISTED_ENTRIES) {
                count++;
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74778_a(STAT_KEY, stored.getKey());
                entry.func_74772_a(START_KEY, Math.max(0L, stored.getValue().longValue()));
                entry.func_74757_a(HISTORICAL_VALUES_KEY,
                        historicalValuesBeforeTracking.contains(stored.getKey()));
                entries.func_74742_a(entry);
            } else {
                // The logged count is trackingStarts.size(), which can include invalid keys.
                if (!oversizedWriteWarningLogged) {
                    oversizedWriteWarningLogged = true;
                    OnePointSevenMod.LOG.error(
                            "Supplemental wiki statistic provenance exceeds the {}-entry persistence safety limit; {} valid entries could not all be saved",
                            MAX_PERSISTED_ENTRIES, trackingStarts.size());
                }
                break;
            }
        }
        tag.func_74782_a(ENTRIES_KEY, entries);
    }

    /**
     * Accepts 5 to 255 characters that start with "stat." and contain no CR or LF; "stat." alone
     * passes.
     */
    private static boolean validKey(String key) {
        return key != null && key.length() >= 5 && key.length() <= 255
                && key.startsWith("stat.") && key.indexOf('\n') < 0 && key.indexOf('\r') < 0;
    }

    /**
     * Read-only view of the provenance as it stood when capture ran.
     */
    static final class Snapshot {
        private final Map<String, Long> trackingStarts;
        private final Set<String> historicalValuesBeforeTracking;

        private Snapshot(Map<String, Long> trackingStarts, Set<String> historicalValuesBeforeTracking) {
            this.trackingStarts = Collections.unmodifiableMap(trackingStarts);
            this.historicalValuesBeforeTracking =
                    Collections.unmodifiableSet(historicalValuesBeforeTracking);
        }

        /**
         * Unknown keys and negative values both give 0, the same as a key with no claimed start.
         */
        long getTrackingStartEpochMillis(String statKey) {
            Long start = trackingStarts.get(statKey);
            return start == null ? 0L : Math.max(0L, start.longValue());
        }

        boolean hadHistoricalValuesBeforeTracking(String statKey) {
            return historicalValuesBeforeTracking.contains(statKey);
        }
    }
}
