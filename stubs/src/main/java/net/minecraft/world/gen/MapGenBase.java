// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.MapGenBase (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;

public class MapGenBase {
    protected Random field_75038_b = new Random();

    public void func_151539_a(IChunkProvider provider, World world, int chunkX, int chunkZ, Block[] blocks) {
    }

    protected void func_151538_a(World world, int chunkX, int chunkZ, int originX, int originZ, Block[] blocks) {
    }
}
