package com.talvatra.mc17101.core.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the mod's config file: the old style switch is migrated, out-of-range values are clamped. */
class ModConfigTest {

    @Test
    void oldStyleSwitchTurnsEveryPartOffAndValuesAreClamped(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("mc17101.cfg");
        Files.write(file, ("client {\n    B:onePointSevenStyleEnabled=false\n    D:oceanAmbienceVolume=3.5\n}\n\n"
                + "gameplay {\n    I:worldBorderRadius=5\n}\n").getBytes(StandardCharsets.UTF_8));
        ModConfig.load(dir.toFile());

        assertArrayEquals(new boolean[8], ModConfig.styleForTest());
        assertEquals(1.0f, ModConfig.oceanAmbienceVolume);
        assertEquals(100, ModConfig.worldBorderRadius);
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("onePointSevenStyleEnabled"));
    }
}
