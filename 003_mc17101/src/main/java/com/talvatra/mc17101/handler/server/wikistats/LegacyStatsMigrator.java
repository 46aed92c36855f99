/*
 * Moves dyed cauldron mining counts onto the vanilla cauldron mining key, once per stats folder.
 * migrateCauldron first asks cauldronMigrationEpochMillis whether the marker exists, then walks
 * the folder's .json files in sorted order. For each file, StatsFileReader decides whether the
 * source key is present; only then is the raw JSON parsed, merged and written back through
 * writeAtomically. The marker is written only after every file has gone through, and a Result
 * reports what happened.
 */
package com.talvatra.mc17101.handler.server.wikistats;

import com.talvatra.mc17101.block.ModBlocks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/**
 * One-time move of dyed cauldron mining counts onto the vanilla cauldron mining key in every
 * player statistics file. When it finishes, a marker file in the stats folder records the time;
 * a later run finds the marker and does nothing.
 */
final class LegacyStatsMigrator {

    /**
     * Does not end in ".json", so the listFiles filter below never treats the marker as a player
     * file.
     */
    static final String MARKER_FILE = ".btb-cauldron-migration";
    /**
     * Checked before any file is touched, so an oversized folder throws with nothing rewritten and
     * no marker written.
     */
    private static final int MAX_FILES = 10_000;

    private LegacyStatsMigrator() {}

    /**
     * A failure partway leaves the earlier files already rewritten but writes no marker. Those
     * files no longer hold the source key, so the next run skips them and goes on with the rest,
     * without adding anything twice.
     */
    static Result migrateCauldron(File statsDir) throws IOException {
        // Both keys come from the ids that Block.func_149682_b returns, so they follow this
        // world's block registration.
        String sourceKey = "stat.mineBlock." + Block.func_149682_b(ModBlocks.DYED_CAULDRON);
        String targetKey = "stat.mineBlock." + Block.func_149682_b(Blocks.field_150383_bp);
        // A positive marker time means the work is done; the result carries zero counts and the
        // keys only.
        if (cauldronMigrationEpochMillis(statsDir) > 0L) {
            return new Result(true, 0L, 0, 0, sourceKey, targetKey);
        }
        // A null folder, or one that cannot be listed, gives an empty list; the marker is then
        // still written if the folder exists or can be created.
        File[] files = statsDir == null ? null : statsDir.listFiles(file -> file.getName().endsWith(".json"));
        if (files == null) files = new File[0];
        if (files.length > MAX_FILES) throw new IOException("The stats directory exceeds the 10,000-file safety limit");
        // Sorting fixes the order in which files are processed, so a failure always stops at the
        // same file for the same folder contents.
        Arrays.sort(files);
        long moved = 0L;
        int changed = 0;
        for (File file : files) {
            // Checked through the bounded reader first, so a file it would refuse is never rewritten.
            Integer legacy = StatsFileReader.read(file).getValues().get(sourceKey);
            // Files without the source key are left untouched and not counted as changed, though
            // they count as scanned.
            if (legacy == null) continue;
            JsonObject root;
            try {
                // The whole file is parsed again so every other key survives the rewrite; only the
                // two cauldron keys change.
                root = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException invalid) {
                // An unparsable file aborts the whole run, so no marker is written.
                throw new IOException("Could not parse " + file.getName(), invalid);
            }
            JsonElement existing = root.get(targetKey);
            // An existing target that is not a primitive counts as 0 and is replaced. Example:
            // legacy 7 plus existing 2147483645 gives 2147483652, which is clamped to 2147483647
            // below.
            long sum = (long) legacy.intValue()
                    + (existing != null && existing.isJsonPrimitive() ? existing.getAsLong() : 0L);
            // Removing the source key is what keeps a repeated run from adding the same value
            // again.
            root.remove(sourceKey);
            root.add(targetKey, new JsonPrimitive(Long.valueOf(Math.min(Integer.MAX_VALUE, sum))));
            writeAtomically(file, root.toString().getBytes(StandardCharsets.UTF_8));
            // Counts the legacy value itself, even when the stored sum was clamped.
            moved += legacy.intValue();
            changed++;
        }
        // The marker comes last, after every file, so its presence means the whole folder went
        // through.
        if (statsDir != null && (statsDir.isDirectory() || statsDir.mkdirs())) {
            writeAtomically(new File(statsDir, MARKER_FILE),
                    Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }
        return new Result(false, moved, changed, files.length, sourceKey, targetKey);
    }

    /** When the migration finished, from its marker; 0 when there is no marker. */
    static long cauldronMigrationEpochMillis(File statsDir) throws IOException {
        // A null folder or an absent marker reads as 0, meaning not yet migrated.
        File marker = statsDir == null ? null : new File(statsDir, MARKER_FILE);
        if (marker == null || !marker.isFile()) return 0L;
        String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException invalid) {
            // A marker that exists but holds no number throws instead of reading as 0, so a
            // damaged marker stops the run rather than letting it move the counts again.
            throw new IOException("The cauldron migration marker is unreadable", invalid);
        }
    }

    /**
     * Writes to a sibling ".tmp" file and moves it over the target, so the target is replaced in
     * one step. For a stats file the temporary name ends in ".json.tmp", which the .json filter
     * does not match.
     */
    private static void writeAtomically(File target, byte[] bytes) throws IOException {
        File temporary = new File(target.getPath() + ".tmp");
        Files.write(temporary.toPath(), bytes);
        try {
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * alreadyComplete is true only when the marker was found, and in that case every count is
     * zero.
     */
    static final class Result {
        private final boolean alreadyComplete;
        private final long movedValues;
        private final int changedFiles;
        private final int scannedFiles;
        private final String sourceKey;
        private final String targetKey;

        private Result(boolean alreadyComplete, long movedValues, int changedFiles, int scannedFiles,
                       String sourceKey, String targetKey) {
            this.alreadyComplete = alreadyComplete;
            this.movedValues = movedValues;
            this.changedFiles = changedFiles;
            this.scannedFiles = scannedFiles;
            this.sourceKey = sourceKey;
            this.targetKey = targetKey;
        }

        boolean isAlreadyComplete() { return alreadyComplete; }
        long getMovedValues() { return movedValues; }
        int getChangedFiles() { return changedFiles; }
        int getScannedFiles() { return scannedFiles; }
        String getSourceKey() { return sourceKey; }
        String getTargetKey() { return targetKey; }
    }
}
