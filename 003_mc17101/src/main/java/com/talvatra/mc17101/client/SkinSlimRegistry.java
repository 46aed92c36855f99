package com.talvatra.mc17101.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.ResourceLocation;

/** Remembers which skin hashes belong to slim skins. */
@SideOnly(Side.CLIENT)
public final class SkinSlimRegistry {

    /**
     * Once the map holds more than 2048 hashes, the least recently used are dropped.
     */
    private static final int MAX_ENTRIES = 2048;
    // Access-ordered, so eviction drops the least recently used hash first.
    private static final Map<String, Boolean> SLIM_BY_HASH = new LinkedHashMap<>(256, 0.75f, true);
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private SkinSlimRegistry() {
    }

    public static synchronized void put(String hash, boolean slim) {
        // A null hash is ignored and never stored.
        if (hash == null) return;
        SLIM_BY_HASH.put(hash, slim);
        // The iterator's first key is the least recently accessed, so that is the one removed.
        while (SLIM_BY_HASH.size() > MAX_ENTRIES) {
            Iterator<String> it = SLIM_BY_HASH.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();
        }
    }

    /** Returns true when a slim skin is known, false for known classic skins, null when unknown. */
    public static synchronized Boolean get(String hash) {
        if (hash == null) return null;
        return SLIM_BY_HASH.get(hash);
    }

    /** Clears the registry and bumps the generation counter. */
    public static synchronized void clear() {
        SLIM_BY_HASH.clear();
        GENERATION.incrementAndGet();
    }

    public static int getGeneration() {
        return GENERATION.get();
    }

    /**
     * "skins/abc" gives "abc". Any other path, or a null location, gives null.
     */
    public static String extractHash(ResourceLocation loc) {
        if (loc == null) return null;
        String path = loc.func_110623_a();
        if (path == null) return null;
        if (!path.startsWith("skins/")) return null;
        return path.substring("skins/".length());
    }
}
