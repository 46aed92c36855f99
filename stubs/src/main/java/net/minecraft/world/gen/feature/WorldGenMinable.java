// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenMinable (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class WorldGenMinable extends WorldGenerator {
    public WorldGenMinable(Block ore, int size) {
        this(ore, size, net.minecraft.init.Blocks.field_150348_b);
    }

    public WorldGenMinable(Block ore, int size, Block target) {
    }

    public boolean func_76484_a(World world, Random random, int x, int y, int z) {
        return false;
    }
}
