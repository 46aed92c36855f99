// Stand-in for Minecraft 1.7.10: net.minecraft.world.ColorizerFoliage (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class ColorizerFoliage {
    public static int func_77470_a(double temperature, double humidity) {
        return 0x59AE30;
    }
}
