// Stand-in for Minecraft 1.7.10: net.minecraft.world.ColorizerGrass (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class ColorizerGrass {
    public static int func_77480_a(double temperature, double humidity) {
        return 0x79C05A;
    }
}
