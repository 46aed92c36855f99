// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenFlowers (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class WorldGenFlowers extends WorldGenerator {
    public WorldGenFlowers(Block flower) {
    }

    public boolean func_76484_a(World world, Random random, int x, int y, int z) {
        return false;
    }
}
