/*
 * Builds progress sets for nine tracked achievement keys, each set holding the distinct keys a
 * player has reached, and gives the total each set is measured against. Progress comes either from
 * a copy of an online player's map or from a compressed player data file whose entity data goes
 * through fromEntityData. load then replaces the Adventuring Time entry with stored biome visits
 * and fills any missing key with an empty set. fromEntityData pulls key lists from named trackers
 * under PlayerPersisted, filters each against the allowed keys in SkyAchievements, remaps some
 * part-two names, and derives Stargazer groups from the collected bodies.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.handler.achievement.BalancedDietHandler;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

final class WikiAchievementProgress {
    static final String ADVENTURING_TIME = "achievement.exploreAllBiomes";
    static final String BALANCED_DIET = "achievement.balanced_diet";
    static final String STARGAZER = "achievement.sky_discovery";
    static final String UNDER_ONE_SKY = "achievement.sky_experience";
    static final String CARTOGRAPHER = "achievement.sky_cartographer";
    static final String CARTOGRAPHER_TWO = "achievement.sky_cartographer_part_two";
    static final String CARTOGRAPHER_THREE = "achievement.sky_cartographer_part_three";
    static final String CARTOGRAPHER_FOUR = "achievement.sky_cartographer_part_four";
    static final String PASSING_THE_TIME = "achievement.play_100_days";

    /**
     * The order of this list is the order in which ensureEveryKey adds missing entries, so keys
     * added from scratch follow it after any keys already present.
     */
    private static final List<String> TRACKED_KEYS = Collections.unmodifiableList(Arrays.asList(
            ADVENTURING_TIME, BALANCED_DIET, STARGAZER, UNDER_ONE_SKY, CARTOGRAPHER,
            CARTOGRAPHER_TWO, CARTOGRAPHER_THREE, CARTOGRAPHER_FOUR, PASSING_THE_TIME));
    /**
     * Upper bound on the compressed file size that fromPlayerDataFile accepts before it reads the
     * whole file into memory.
     */
    private static final int MAX_PLAYER_NBT_BYTES = 4 * 1024 * 1024;
    private static final int MAX_DECOMPRESSED_NBT_BYTES = 8 * 1024 * 1024;

    private WikiAchievementProgress() {
    }

    static List<String> trackedKeys() {
        return TRACKED_KEYS;
    }

    static boolean isTracked(String key) {
        return TRACKED_KEYS.contains(key);
    }

    /**
     * Adventuring Time is measured against the caller's required biome set rather than a fixed
     * catalogue. Passing the Time is fixed at 100, and any untracked key gives 0.
     */
    static int total(String key, Set<String> requiredBiomes) {
        if (ADVENTURING_TIME.equals(key)) return requiredBiomes.size();
        if (BALANCED_DIET.equals(key)) return BalancedDietHandler.ALLOWED_FOODS.size();
        if (STARGAZER.equals(key)) return SkyAchievements.DISCOVERY_KEYS.size();
        if (UNDER_ONE_SKY.equals(key)) return SkyAchievements.EXPERIENCE_KEYS.size();
        if (CARTOGRAPHER.equals(key)) return SkyAchievements.STAR_KEYS.size();
        if (CARTOGRAPHER_TWO.equals(key)) return SkyAchievements.PART_TWO_STAR_KEYS.size();
        if (CARTOGRAPHER_THREE.equals(key)) return SkyAchievements.PART_THREE_STAR_KEYS.size();
        if (CARTOGRAPHER_FOUR.equals(key)) return SkyAchievements.PART_FOUR_STAR_KEYS.size();
        if (PASSING_THE_TIME.equals(key)) return 100;
        return 0;
    }

    /**
     * A live player's entity data takes the same path as a file's data once the data compound is
     * found.
     */
    static Map<String, Set<String>> fromOnlineEntityData(NBTTagCompound entityData) {
        return fromEntityData(entityData);
    }

    /**
     * When onlineProgress is given, its copy is used and the file is never read. Otherwise the
     * file is parsed, which is the only step here that can throw IOException.
     */
    static Map<String, Set<String>> load(File playerDataFile, Map<String, Set<String>> statsProgress,
            Set<String> requiredBiomes, Map<String, Set<String>> onlineProgress) throws IOException {
        Map<String, Set<String>> progress = onlineProgress == null
                ? fromPlayerDataFile(playerDataFile)
                : deepCopy(onlineProgress);
        Set<String> visited = new LinkedHashSet<>();
        // Biome visits come from the online map only if it holds an Adventuring Time entry.
        // Otherwise they come from statsProgress, which must then be non-null.
        Set<String> storedVisited = onlineProgress != null && onlineProgress.containsKey(ADVENTURING_TIME)
                ? onlineProgress.get(ADVENTURING_TIME)
                : statsProgress.get(ADVENTURING_TIME);
        if (storedVisited != null) {
            // When requiredBiomes is given, biomes outside it are dropped, so progress can never
            // exceed total(ADVENTURING_TIME).
            for (String biome : storedVisited) if (requiredBiomes == null || requiredBiomes.contains(biome)) visited.add(biome);
        }
        // This overwrites any Adventuring Time set that came from the copied or parsed progress,
        // so the entry is always the filtered set built above, possibly empty.
        progress.put(ADVENTURING_TIME, visited);
        ensureEveryKey(progress);
        return progress;
    }

    /**
     * Each set is copied into a fresh LinkedHashSet, so callers can change the returned sets
     * without touching the source's sets. A null source gives an empty map.
     */
    static Map<String, Set<String>> deepCopy(Map<String, Set<String>> source) {
        Map<String, Set<String>> copied = new LinkedHashMap<>();
        if (source == null) return copied;
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            copied.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        return copied;
    }

    /**
     * A null or missing file counts as no progress. A path that exists but is a symlink, including
     * a dangling one, or is not a regular file is rejected.
     */
    private static Map<String, Set<String>> fromPlayerDataFile(File file) throws IOException {
        if (file == null || Files.notExists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return new LinkedHashMap<>();
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Achievement progress path " + file.getName()
                    + " is not a regular non-symlink file");
        }
        try {
            long fileSize = Files.size(file.toPath());
            // Empty files are rejected here as well as oversized ones, before any bytes are read.
            if (fileSize < 1L || fileSize > MAX_PLAYER_NBT_BYTES) {
                throw new IOException("player NBT exceeds the 4 MiB safety limit");
            }
            byte[] compressed = Files.readAllBytes(file.toPath());
            NBTTagCompound root = CompressedStreamTools.func_152457_a(compressed,
                    new NBTSizeTracker(67108864L));
            // Takes the ForgeData compound when the check on it passes; otherwise trackers are
            // read straight from the root.
            NBTTagCompound entityData = root.func_150297_b("ForgeData", 10)
                    ? root.func_74775_l("ForgeData") : root;
            return fromEntityData(entityData);
        } catch (IOException exception) {
            throw new IOException("Could not read achievement progress from " + file.getName()
                    + "; retry the export", exception);
        } catch (RuntimeException exception) {
            throw new IOException("Could not parse achievement progress from " + file.getName()
                    + "; retry the export", exception);
        }
    }

    private static Map<String, Set<String>> fromEntityData(NBTTagCompound entityData) {
        Map<String, Set<String>> progress = new LinkedHashMap<>();
        // Balanced Diet is filled first, even when entityData is null, which is passed to
        // BalancedDietHandler as is.
        progress.put(BALANCED_DIET, BalancedDietHandler.wikiProgressKeys(entityData));
        // Without PlayerPersisted, every sky achievement stays an empty set.
        if (entityData == null || !entityData.func_150297_b("PlayerPersisted", 10)) {
            ensureEveryKey(progress);
            return progress;
        }
        NBTTagCompound persisted = entityData.func_74775_l("PlayerPersisted");
        Set<String> stars = filtered(trackerKeys(persisted, "SkyStarTracker"),
                SkyAchievements.STAR_KEYS);
        Set<String> partTwo = normalizePartTwo(trackerKeys(persisted, "SkyStarPartTwoTracker"));
        // Keys from SkyDiscoveryPartTwoTracker are remapped the same way and merged into part two.
        // For example, algol becomes perseus:3 and counts only if that is an allowed part-two key.
        Set<String> legacyPartTwo = trackerKeys(persisted, "SkyDiscoveryPartTwoTracker");
        for (String key : legacyPartTwo) {
            String normalized = normalizePartTwoKey(key);
            if (SkyAchievements.PART_TWO_STAR_KEYS.contains(normalized)) partTwo.add(normalized);
        }
        Set<String> partThree = filtered(trackerKeys(persisted, "SkyStarPartThreeTracker"),
                SkyAchievements.PART_THREE_STAR_KEYS);
        Set<String> partFour = filtered(trackerKeys(persisted, "SkyStarPartFourTracker"),
                SkyAchievements.PART_FOUR_STAR_KEYS);
        Set<String> discoveries = filtered(trackerKeys(persisted, "SkyDiscoveryTracker"),
                SkyAchievements.DISCOVERY_KEYS);
        // The unfiltered discovery list is read again so raw entries can credit groups directly:
        // polaris adds ursa_minor and alcor adds dipper, without checking DISCOVERY_KEYS.
        Set<String> rawDiscovery = trackerKeys(persisted, "SkyDiscoveryTracker");
        if (rawDiscovery.contains("polaris")) discoveries.add("ursa_minor");
        if (rawDiscovery.contains("alcor")) discoveries.add("dipper");
        // Each legacy part-two key is also tried as a discovery group, with algol mapped to
        // perseus; keys that are not discovery groups are ignored.
        for (String key : legacyPartTwo) {
            String group = "algol".equals(key) ? "perseus" : key;
            if (SkyAchievements.DISCOVERY_KEYS.contains(group)) discoveries.add(group);
        }
        // Every body from the four Cartographer sets is tested against every discovery group, so a
        // body found only in part three can still satisfy a Stargazer group.
        Set<String> bodies = new LinkedHashSet<>(stars);
        bodies.addAll(partTwo);
        bodies.addAll(partThree);
        bodies.addAll(partFour);
        for (String body : bodies) {
            for (String group : SkyAchievements.DISCOVERY_KEYS) {
                if (SkyAchievements.bodySatisfiesDiscoveryGroup(body, group)) discoveries.add(group);
            }
        }
        progress.put(STARGAZER, discoveries);
        progress.put(UNDER_ONE_SKY, filtered(trackerKeys(persisted,
                "SkyExperienceTracker"), SkyAchievements.EXPERIENCE_KEYS));
        progress.put(CARTOGRAPHER, stars);
        progress.put(CARTOGRAPHER_TWO, partTwo);
        progress.put(CARTOGRAPHER_THREE, partThree);
        progress.put(CARTOGRAPHER_FOUR, partFour);
        ensureEveryKey(progress);
        return progress;
    }

    private static Set<String> normalizePartTwo(Set<String> raw) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String key : raw) {
            String replacement = normalizePartTwoKey(key);
            if (SkyAchievements.PART_TWO_STAR_KEYS.contains(replacement)) normalized.add(replacement);
        }
        return normalized;
    }

    /**
     * Both fomalhaut and adhara map to wezen, so two raw keys collapse into one entry; algol maps
     * to perseus:3, and any other key passes through unchanged.
     */
    private static String normalizePartTwoKey(String key) {
        if ("fomalhaut".equals(key) || "adhara".equals(key)) return "wezen";
        if ("algol".equals(key)) return "perseus:3";
        return key;
    }

    /**
     * Keeps the order of raw. List.contains makes each membership test a linear scan of allowed.
     */
    private static Set<String> filtered(Set<String> raw, List<String> allowed) {
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        for (String key : raw) if (allowed.contains(key)) filtered.add(key);
        return filtered;
    }

    /**
     * Returns an empty set when the tracker or its Keys list is absent. At most the first 4096
     * entries are read, entries longer than 256 characters or containing a line break are dropped,
     * and duplicates collapse.
     */
    private static Set<String> trackerKeys(NBTTagCompound persisted, String trackerName) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (persisted == null || !persisted.func_150297_b(trackerName, 10)) return keys;
        NBTTagCompound tracker = persisted.func_74775_l(trackerName);
        if (!tracker.func_150297_b("Keys", 9)) return keys;
        NBTTagList list = tracker.func_150295_c("Keys", 8);
        int count = Math.min(list.func_74745_c(), 4096);
        for (int index = 0; index < count; index++) {
            String key = list.func_150307_f(index);
            if (key.length() <= 256 && key.indexOf('\n') < 0 && key.indexOf('\r') < 0) keys.add(key);
        }
        return keys;
    }

    /**
     * Adds an empty set for each tracked key not yet present, leaving existing entries and their
     * order as they are.
     */
    private static void ensureEveryKey(Map<String, Set<String>> progress) {
        for (String key : TRACKED_KEYS) if (!progress.containsKey(key)) progress.put(key, new LinkedHashSet<>());
    }
}
