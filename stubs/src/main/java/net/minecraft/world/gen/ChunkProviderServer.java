// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.ChunkProviderServer (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

/** Generates nothing: a chunk asked for is an empty one, kept loaded from then on. */
public class ChunkProviderServer implements IChunkProvider {
    public IChunkProvider field_73246_d;
    public IChunkLoader field_73247_e;
    public List field_73245_g = new ArrayList();
    public WorldServer field_73251_h;

    public ChunkProviderServer(WorldServer world, IChunkLoader loader, IChunkProvider generator) {
        this.field_73251_h = world;
        this.field_73247_e = loader;
        this.field_73246_d = generator;
    }

    private final Map<ChunkCoordIntPair, Chunk> loaded = new HashMap<>();

    public boolean func_73149_a(int chunkX, int chunkZ) {
        return loaded.containsKey(new ChunkCoordIntPair(chunkX, chunkZ));
    }

    public Chunk func_73154_d(int chunkX, int chunkZ) {
        return func_73158_c(chunkX, chunkZ);
    }

    /**
     * Ignores the loader and generator, unlike Minecraft, which reads the chunk from disk or
     * generates it; here a new chunk is always empty.
     */
    public Chunk func_73158_c(int chunkX, int chunkZ) {
        return loaded.computeIfAbsent(new ChunkCoordIntPair(chunkX, chunkZ), k -> {
            Chunk chunk = new Chunk(field_73251_h, chunkX, chunkZ);
            field_73245_g.add(chunk);
            return chunk;
        });
    }

    /**
     * Does nothing here; Minecraft queues the chunk for unloading.
     */
    public void func_73241_b(int chunkX, int chunkZ) {
    }

    public int func_73152_e() {
        return field_73245_g.size();
    }
}
