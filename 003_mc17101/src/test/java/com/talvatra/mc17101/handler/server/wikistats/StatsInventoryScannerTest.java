package com.talvatra.mc17101.handler.server.wikistats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.handler.server.wikistats.StatsInventoryScanner.Category;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The raw statistics inventory: per-category counts over the world's stats files, bad files skipped. */
class StatsInventoryScannerTest {

    private static void write(Path dir, String name, String json) throws IOException {
        Files.write(dir.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void countsNonZeroValuesAndDistinctKeysPerCategory(@TempDir Path stats) throws IOException {
        write(stats, "a.json", "{\"stat.mineBlock.1\":5,\"stat.jump\":3,\"achievement.exploreAllBiomes\":"
                + "{\"value\":1,\"progress\":[\"Plains\"]},\"stat.killEntity.Pig\":0,\"stat.\":2,\"x\":1.5}");
        write(stats, "b.json", "{\"stat.mineBlock.1\":2,\"stat.entityKilledBy.Zombie\":1}");
        write(stats, "broken.json", "{\"stat.jump\":");
        write(stats, "array.json", "[1,2]");
        write(stats, "notes.txt", "{\"stat.jump\":9}");

        StatsInventoryScanner.Result result = StatsInventoryScanner.scan(stats.toFile());
        assertEquals(4, result.getDiscoveredFiles());
        assertEquals(2, result.getScannedFiles());
        assertEquals(2, result.getSkippedFiles());
        assertEquals(6, result.getNonZeroValues());
        assertEquals(5, result.getUniqueKeys());
        assertEquals(1, result.getCategoryKeys(Category.BLOCKS));
        assertEquals(2, result.getCategoryValues(Category.BLOCKS));
        assertEquals(1, result.getCategoryValues(Category.ACHIEVEMENTS));
        assertEquals(1, result.getCategoryValues(Category.KILLED_BY));
        assertEquals(0, result.getCategoryValues(Category.KILLS));
        assertEquals(1, result.getCategoryValues(Category.OTHER));
        assertEquals(1, result.getCategoryValues(Category.GENERAL));
    }
}
