// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.IChunkProvider (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk;

public interface IChunkProvider {
    boolean func_73149_a(int chunkX, int chunkZ);

    Chunk func_73154_d(int chunkX, int chunkZ);

    Chunk func_73158_c(int chunkX, int chunkZ);
}
