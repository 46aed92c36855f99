// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.NoiseGeneratorPerlin (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.Random;

/** Gives flat noise: every value is zero. */
public class NoiseGeneratorPerlin {
    public NoiseGeneratorPerlin(Random random, int octaves) {
    }

    public double func_151601_a(double x, double z) {
        return 0.0D;
    }
}
