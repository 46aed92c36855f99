// Stand-in for Minecraft Forge: net.minecraftforge.common.DimensionManager (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.WorldServer;

/** The loaded worlds by dimension id, and the save folder (the start sets both). */
public class DimensionManager {
    private static final Map<Integer, WorldServer> WORLDS = new TreeMap<>();
    /** The world save's root folder; the start sets it. */
    public static File saveRootDirectory;

    public static synchronized void setWorld(int id, WorldServer world) {
        if (world == null) {
            WORLDS.remove(id);
        } else {
            WORLDS.put(id, world);
        }
    }

    public static synchronized WorldServer getWorld(int id) {
        return WORLDS.get(id);
    }

    public static synchronized WorldServer[] getWorlds() {
        return WORLDS.values().toArray(new WorldServer[0]);
    }

    /** Whether the dimension is known (here: loaded). */
    public static synchronized boolean isDimensionRegistered(int dim) {
        return WORLDS.containsKey(dim);
    }

    /** Loads a dimension (here nothing: only loaded worlds exist). */
    public static void initDimension(int dim) {
    }

    public static File getCurrentSaveRootDirectory() {
        return saveRootDirectory;
    }
}
