// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.MapStorage (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldSavedData;

/**
 * Holds the saved data objects by name, each kept in NAME.dat in the data folder of its save handler's folder
 * (compressed NBT, the data's own tag under "data"): read when first asked for, written at a save while dirty.
 * Without a save handler it holds them in memory only.
 */
public class MapStorage {
    private final ISaveHandler saveHandler;
    private final Map<String, WorldSavedData> loadedDataMap = new HashMap<String, WorldSavedData>();
    private final Map<String, Short> idCounts = new HashMap<String, Short>();

    public MapStorage(ISaveHandler saveHandler) {
        this.saveHandler = saveHandler;
    }

    /** The data held under the name, else read from its file through the type's (String) constructor, else null. */
    public WorldSavedData func_75742_a(Class type, String name) {
        WorldSavedData data = loadedDataMap.get(name);
        File file = file(name);
        if (data == null && file != null && file.isFile()) {
            try {
                data = (WorldSavedData) type.getConstructor(String.class).newInstance(name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            data.func_76184_a(CompressedStreamTools.readFile(file).func_74775_l("data"));
            loadedDataMap.put(name, data);
        }
        return type.isInstance(data) ? data : null;
    }

    public void func_75745_a(String name, WorldSavedData data) {
        loadedDataMap.put(name, data);
    }

    /** Writes each held data that is dirty to its file and clears its flag. */
    public void func_75744_a() {
        for (WorldSavedData data : loadedDataMap.values()) {
            if (!data.func_76188_b()) continue;
            File file = file(data.field_76190_i);
            if (file != null) {
                NBTTagCompound tag = new NBTTagCompound();
                data.func_76187_b(tag);
                NBTTagCompound root = new NBTTagCompound();
                root.func_74782_a("data", tag);
                CompressedStreamTools.writeFile(root, file);
            }
            data.func_76186_a(false);
        }
    }

    public int func_75743_a(String prefix) {
        Short last = idCounts.get(prefix);
        short next = last == null ? 0 : (short) (last + 1);
        idCounts.put(prefix, next);
        return next;
    }

    private File file(String name) {
        return saveHandler == null ? null : new File(saveHandler.func_75765_b(), "data/" + name + ".dat");
    }
}
