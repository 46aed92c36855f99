// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.storage.RegionFileCache (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk.storage;

import java.io.File;

public class RegionFileCache {
    public static synchronized RegionFile func_76550_a(File worldDir, int chunkX, int chunkZ) {
        return new RegionFile(new File(new File(worldDir, "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca"));
    }
}
