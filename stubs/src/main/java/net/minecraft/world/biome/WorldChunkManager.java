// Stand-in for Minecraft 1.7.10: net.minecraft.world.biome.WorldChunkManager (no registry serves it); only what this mod uses.
package net.minecraft.world.biome;

import net.minecraft.world.gen.layer.GenLayer;

/** Every place is plains. */
public class WorldChunkManager {
    private GenLayer field_76944_d;

    public WorldChunkManager() {
    }

    public BiomeGenBase func_76935_a(int x, int z) {
        return BiomeGenBase.field_76772_c;
    }

    public BiomeGenBase[] func_76937_a(BiomeGenBase[] out, int x, int z, int width, int depth) {
        return func_76933_b(out, x, z, width, depth);
    }

    /**
     * Finds nothing here; Minecraft searches the range for one of the biomes.
     */
    public net.minecraft.world.ChunkPosition func_150795_a(int x, int z, int range, java.util.List biomes, java.util.Random random) {
        return null;
    }

    public BiomeGenBase[] func_76933_b(BiomeGenBase[] out, int x, int z, int width, int depth) {
        if (out == null || out.length < width * depth) {
            out = new BiomeGenBase[width * depth];
        }
        java.util.Arrays.fill(out, BiomeGenBase.field_76772_c);
        return out;
    }
}
