// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.storage.AnvilChunkLoader (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk.storage;

import java.io.File;

import net.minecraft.world.World;

public class AnvilChunkLoader implements IChunkLoader {
    private java.util.Set field_75826_b = new java.util.HashSet();
    private Object field_75827_c = new Object();
    public final File field_75825_d;

    public AnvilChunkLoader(File chunkSaveLocation) {
        this.field_75825_d = chunkSaveLocation;
    }

    public boolean chunkExists(World world, int chunkX, int chunkZ) {
        return false;
    }
}
