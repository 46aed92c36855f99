package com.talvatra.mc17101.handler.admin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;

/**
 * Remembers where each animal was last logged, so that an unload is only
 * logged again once the animal has moved at least {@link #MIN_MOVE} blocks on
 * some axis or changed dimension.
 *
 * <p>Entries are dropped by {@link #forget}, and the map is bounded by
 * {@link #MAX_ANIMALS}, evicting the least recently used entry first.
 */
public final class AnimalTrail {

    /**
     * Minimum distance, in blocks on any single axis, an animal has to have
     * moved since its last logged position before its unload is logged again.
     */
    static final int MIN_MOVE = 16;

    /** Upper bound on the number of remembered animals. */
    private static final int MAX_ANIMALS = 20_000;

    /**
     * Last logged block position and dimension per entity UUID, as
     * {@code {x, y, z, dim}}. In access order, so the least recently used
     * entry is evicted once {@link #MAX_ANIMALS} is exceeded.
     */
    private static final Map<UUID, int[]> LAST =
            new LinkedHashMap<UUID, int[]>(256, 0.75f, true) {
                // Access order means the get in unloadWorthLogging also refreshes an entry, so
                // animals still being checked are not evicted.
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, int[]> eldest) {
                    return size() > MAX_ANIMALS;
                }
            };

    private AnimalTrail() {}

    /**
     * Says whether the entity's unload is worth logging: true when it has no
     * remembered position, changed dimension, or moved at least
     * {@link #MIN_MOVE} blocks on some axis. When true, its current block
     * position and dimension are remembered.
     */
    public static synchronized boolean unloadWorthLogging(Entity pig) {
        // floor rather than a cast, so negative coordinates round down: -0.5 gives -1, not 0.
        int x = (int) Math.floor(pig.field_70165_t);
        int y = (int) Math.floor(pig.field_70163_u);
        int z = (int) Math.floor(pig.field_70161_v);
        int dim = pig.field_71093_bK;
        int[] last = LAST.get(pig.func_110124_au());
        // Each axis is checked on its own. A move of 15 in x and 15 in z is still suppressed.
        if (last != null && last[3] == dim
                && Math.abs(last[0] - x) < MIN_MOVE
                && Math.abs(last[1] - y) < MIN_MOVE
                && Math.abs(last[2] - z) < MIN_MOVE) {
            // The remembered position is left unchanged, so slow drift adds up until it reaches 16
            // from the last logged spot.
            return false;
        }
        LAST.put(pig.func_110124_au(), new int[] {x, y, z, dim});
        return true;
    }

    /** Drop the remembered position of this entity. */
    public static synchronized void forget(Entity pig) {
        LAST.remove(pig.func_110124_au());
    }

    /** Clear all state. For tests. */
    public static synchronized void clearForTest() {
        LAST.clear();
    }
}
