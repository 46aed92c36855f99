// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.ChunkProviderGenerate (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.structure.MapGenStronghold;

/** Generates nothing: every chunk it gives is empty. */
public class ChunkProviderGenerate implements IChunkProvider {
    private Random field_73220_k;
    private World field_73230_p;
    private final double[] field_147434_q = new double[825];
    private MapGenStronghold field_73225_u = new MapGenStronghold();

    public ChunkProviderGenerate(World world, long seed, boolean mapFeatures) {
        this.field_73230_p = world;
        this.field_73220_k = new Random(seed);
    }

    /**
     * Empty body here; Minecraft fills the array with stone and water shaped by its noise.
     */
    public void func_147424_a(int chunkX, int chunkZ, Block[] blocks) {
    }

    /**
     * Empty here; Minecraft lays each biome's top blocks in this step.
     */
    public void func_147422_a(int chunkX, int chunkZ, Block[] blocks, byte[] metas, BiomeGenBase[] biomes) {
    }

    public boolean func_73149_a(int chunkX, int chunkZ) {
        return true;
    }

    public Chunk func_73154_d(int chunkX, int chunkZ) {
        return new Chunk(field_73230_p, chunkX, chunkZ);
    }

    public Chunk func_73158_c(int chunkX, int chunkZ) {
        return func_73154_d(chunkX, chunkZ);
    }
}
