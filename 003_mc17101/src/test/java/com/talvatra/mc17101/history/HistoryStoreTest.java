package com.talvatra.mc17101.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.core.config.ModConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The block-history log: records written to region files, found again by place and action after a restart. */
class HistoryStoreTest {

    @AfterEach
    void closeStore() {
        HistoryStore.endSession(5_000L);
    }

    @Test
    void recordsAreFoundByPositionAndActionAfterARestart(@TempDir Path world) {
        ModConfig.historyEnabled = true;
        HistoryStore.beginSession(world.toFile());
        HistoryStore store = HistoryStore.active();
        UUID uuid = UUID.randomUUID();
        int alice = store.dictionary().userId(uuid, "Alice");
        long now = System.currentTimeMillis();
        store.record(new HistoryRecord(now - 2000, 0, -513, 64, 10, HistoryAction.BREAK, alice, 1, 0, 0));
        store.record(new HistoryRecord(now - 1000, 0, -510, 64, 12, HistoryAction.PLACE, alice, 4, 0, 0));
        store.record(new HistoryRecord(now, -1, -513, 64, 10, HistoryAction.BREAK, alice, 1, 0, 0));
        assertTrue(HistoryStore.endSession(5_000L));

        HistoryStore.beginSession(world.toFile());
        store = HistoryStore.active();
        assertEquals(Integer.valueOf(alice), store.dictionary().findUser("alice"));
        List<HistoryRecord> near = HistoryQuery.around(0, -512, 64, 11, 3).run(store).records;
        assertEquals(2, near.size());
        assertEquals(HistoryAction.PLACE, near.get(0).action);
        assertEquals(-513, near.get(1).x);
        assertEquals(1, HistoryQuery.at(0, -513, 64, 10).run(store).records.size());
        assertEquals(2, new HistoryQuery().only(HistoryAction.BREAK).run(store).records.size());
        assertEquals(-2, HistoryStore.regionOf(-513));
    }

    @Test
    void nothingIsRecordedWhenTheHistoryIsOff(@TempDir Path world) {
        ModConfig.historyEnabled = false;
        try {
            HistoryStore.beginSession(world.toFile());
            assertTrue(!HistoryStore.isActive());
        } finally {
            ModConfig.historyEnabled = true;
        }
    }
}
