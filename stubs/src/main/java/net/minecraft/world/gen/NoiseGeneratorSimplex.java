// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.NoiseGeneratorSimplex (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import java.util.Random;

/** Gives flat noise: every value is zero. */
public class NoiseGeneratorSimplex {
    public double field_151612_b;
    public double field_151613_c;

    public NoiseGeneratorSimplex(Random random) {
        this.field_151612_b = random.nextDouble() * 256.0D;
        this.field_151613_c = random.nextDouble() * 256.0D;
    }

    public double func_151605_a(double x, double z) {
        return 0.0D;
    }
}
