// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.storage.RegionFile (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk.storage;

import java.io.File;

public class RegionFile {
    public RegionFile(File file) {
    }

    public boolean chunkExists(int x, int z) {
        return false;
    }
}
