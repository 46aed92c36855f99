// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.NoiseGeneratorOctaves (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.Random;

/** Gives flat noise: every value is zero. */
public class NoiseGeneratorOctaves {
    public NoiseGeneratorOctaves(Random random, int octaves) {
    }

    public double[] func_76304_a(double[] out, int x, int y, int z, int sizeX, int sizeY, int sizeZ, double scaleX, double scaleY, double scaleZ) {
        if (out == null || out.length < sizeX * sizeY * sizeZ) {
            out = new double[sizeX * sizeY * sizeZ];
        } else {
            java.util.Arrays.fill(out, 0.0D);
        }
        return out;
    }

    public double[] func_76305_a(double[] out, int x, int z, int sizeX, int sizeZ, double scaleX, double scaleZ, double unused) {
        return func_76304_a(out, x, 10, z, sizeX, 1, sizeZ, scaleX, 1.0D, scaleZ);
    }
}
