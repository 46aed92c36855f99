// Stand-in for Minecraft 1.7.10: net.minecraft.world.biome.BiomeGenSwamp (no registry serves it); only what this mod uses.
package net.minecraft.world.biome;

public class BiomeGenSwamp extends BiomeGenBase {
    protected BiomeGenSwamp(int id) {
        super(id);
    }
}
