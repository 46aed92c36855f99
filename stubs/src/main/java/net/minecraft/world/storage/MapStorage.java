// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.MapStorage (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.WorldSavedData;

/** Holds the saved data objects set in it, by name, in memory only. */
public class MapStorage {
    private final Map<String, WorldSavedData> loadedDataMap = new HashMap<String, WorldSavedData>();
    private final Map<String, Short> idCounts = new HashMap<String, Short>();

    public MapStorage(ISaveHandler saveHandler) {
    }

    public WorldSavedData func_75742_a(Class type, String name) {
        WorldSavedData data = loadedDataMap.get(name);
        return type.isInstance(data) ? data : null;
    }

    public void func_75745_a(String name, WorldSavedData data) {
        loadedDataMap.put(name, data);
    }

    public void func_75744_a() {
    }

    public int func_75743_a(String prefix) {
        Short last = idCounts.get(prefix);
        short next = last == null ? 0 : (short) (last + 1);
        idCounts.put(prefix, next);
        return next;
    }
}
