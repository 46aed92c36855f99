package com.talvatra.mc17101.handler.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin log in the world folder: one line per entry, read back by category and by day. */
class AdminLogTest {

    @Test
    void entriesStayOnOneLineAndAreFoundByCategory(@TempDir Path dir) {
        new MinecraftServer(new File(dir.toFile(), "world"));
        AdminLog.resetSession();
        AdminLog.log("DIAMOND", "Alice\nmined \u00a7b3");
        AdminLog.log("XRAY", "Bob");
        assertTrue(AdminLog.flush(5_000L));

        List<String> diamonds = AdminLog.readCategoryLines("DIAMOND", 1);
        assertEquals(1, diamonds.size());
        assertTrue(diamonds.get(0).endsWith("] [DIAMOND] Alice mined  b3"), diamonds.get(0));
        assertEquals(2, AdminLog.readRecentDays(1).size());
        assertEquals(0, AdminLog.readRecentDays(0).size());
    }
}
