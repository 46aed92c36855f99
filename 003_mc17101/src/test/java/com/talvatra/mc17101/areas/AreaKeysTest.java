package com.talvatra.mc17101.areas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-op keys of the web area editor: new keys retire old ones, grants and revokes persist. */
class AreaKeysTest {

    @Test
    void keysAndGrantsPersistAndANewKeyRetiresTheOld(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve(AreaKeys.LEGACY_FILE), "shared-old-key\n".getBytes(StandardCharsets.UTF_8));
        AreaKeys keys = new AreaKeys(dir.toFile());
        String first = keys.keyFor("u1", "Alice");
        assertEquals(AreaKeys.LENGTH, first.length());
        assertEquals(first, keys.keyFor("u1", "Alicia"));
        assertFalse(keys.isGranted("u1"));

        String second = keys.newKeyFor("u1", "Alicia");
        assertNotEquals(first, second);
        assertNull(keys.ownerOf(first));
        keys.grant("u1", "Alicia", "Admin");
        keys.grant("u2", "Bob", "Admin");

        AreaKeys reloaded = new AreaKeys(dir.toFile());
        assertEquals("Alicia", reloaded.ownerOf(second).name);
        assertTrue(reloaded.isGranted("u2"));
        assertTrue(reloaded.isRetired("shared-old-key"));
        assertTrue(reloaded.revoke("BOB"));
        assertFalse(new AreaKeys(dir.toFile()).isGranted("u2"));
    }
}
