package com.talvatra.mc17101.handler.server.wikistats;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts what the world's raw statistics files hold, without building a page: files, non-zero
 * values, distinct keys and bytes, per statistic category. Unreadable files are skipped and
 * counted.
 */
final class StatsInventoryScanner {

    private static final int MAX_FILES = 10_000;

    /** Statistic categories in page order. */
    enum Category { GENERAL, BLOCKS, CRAFTED, USED, BROKEN, KILLS, KILLED_BY, ACHIEVEMENTS, OTHER }

    private StatsInventoryScanner() {}

    /** The category a statistic key belongs to, from its prefix. */
    static Category categoryOf(String statKey) {
        if (statKey == null) return Category.OTHER;
        if (statKey.startsWith("stat.mineBlock.")) return Category.BLOCKS;
        if (statKey.startsWith("stat.craftItem.")) return Category.CRAFTED;
        if (statKey.startsWith("stat.useItem.")) return Category.USED;
        if (statKey.startsWith("stat.breakItem.")) return Category.BROKEN;
        if (statKey.startsWith("stat.killEntity.")) return Category.KILLS;
        if (statKey.startsWith("stat.entityKilledBy.")) return Category.KILLED_BY;
        if (statKey.startsWith("achievement.")) return Category.ACHIEVEMENTS;
        if (statKey.startsWith("stat.") && statKey.length() > "stat.".length()) return Category.GENERAL;
        return Category.OTHER;
    }

    static Result scan(File statsDir) {
        Result result = new Result();
        File[] files = statsDir == null ? null : statsDir.listFiles(file -> file.getName().endsWith(".json"));
        if (files == null) return result;
        result.discoveredFiles = files.length;
        Set<String> keys = new HashSet<String>();
        Map<Category, Set<String>> categoryKeys = new EnumMap<Category, Set<String>>(Category.class);
        for (Category category : Category.values()) categoryKeys.put(category, new HashSet<String>());
        int index = 0;
        for (File file : files) {
            // Files past the safety limit are counted as skipped rather than read.
            if (++index > MAX_FILES) {
                result.skippedFiles++;
                continue;
            }
            StatsFileReader.Result parsed;
            try {
                parsed = StatsFileReader.read(file);
            } catch (IOException exception) {
                result.skippedFiles++;
                continue;
            }
            result.scannedFiles++;
            result.rawBytes += parsed.getByteCount();
            for (Map.Entry<String, Integer> value : parsed.getValues().entrySet()) {
                if (value.getValue().intValue() == 0) continue;
                Category category = categoryOf(value.getKey());
                result.nonZeroValues++;
                result.categoryValues.put(category, result.categoryValues.get(category) + 1L);
                keys.add(value.getKey());
                categoryKeys.get(category).add(value.getKey());
            }
        }
        result.uniqueKeys = keys.size();
        for (Category category : Category.values()) {
            result.categoryKeys.put(category, Integer.valueOf(categoryKeys.get(category).size()));
        }
        return result;
    }

    static final class Result {
        private int discoveredFiles;
        private int scannedFiles;
        private int skippedFiles;
        private long nonZeroValues;
        private int uniqueKeys;
        private long rawBytes;
        private final Map<Category, Integer> categoryKeys = new EnumMap<Category, Integer>(Category.class);
        private final Map<Category, Long> categoryValues = new EnumMap<Category, Long>(Category.class);

        private Result() {
            for (Category category : Category.values()) {
                categoryKeys.put(category, Integer.valueOf(0));
                categoryValues.put(category, Long.valueOf(0L));
            }
        }

        /**
         * The same rough estimate as the complete page's: a fixed header plus room per value,
         * per player and per board.
         */
        long getEstimatedWikitextBytes() {
            return 16_384L + nonZeroValues * 85L + scannedFiles * 400L + uniqueKeys * 600L;
        }

        int getDiscoveredFiles() { return discoveredFiles; }
        int getScannedFiles() { return scannedFiles; }
        int getSkippedFiles() { return skippedFiles; }
        long getNonZeroValues() { return nonZeroValues; }
        int getUniqueKeys() { return uniqueKeys; }
        long getRawBytes() { return rawBytes; }
        int getCategoryKeys(Category category) { return categoryKeys.get(category).intValue(); }
        long getCategoryValues(Category category) { return categoryValues.get(category).longValue(); }
    }
}
