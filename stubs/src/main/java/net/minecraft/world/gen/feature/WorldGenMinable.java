// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenMinable (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class WorldGenMinable extends WorldGenerator {
    private final Block field_150519_a;
    private final int field_76541_b;
    private final Block field_150518_c;

    public WorldGenMinable(Block ore, int size) {
        this(ore, size, net.minecraft.init.Blocks.field_150348_b);
    }

    public WorldGenMinable(Block ore, int size, Block target) {
        this.field_150519_a = ore;
        this.field_76541_b = size;
        this.field_150518_c = target;
    }

    public boolean func_76484_a(World world, Random random, int x, int y, int z) {
        return false;
    }
}
