// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.IWorldGenerator (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

import java.util.Random;

import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;

/** Adds features to a chunk after it has been generated. */
public interface IWorldGenerator {
    void generate(Random random, int chunkX, int chunkZ, World world, IChunkProvider chunkGenerator,
            IChunkProvider chunkProvider);
}
