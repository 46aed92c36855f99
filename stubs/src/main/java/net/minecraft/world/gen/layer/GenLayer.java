// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.layer.GenLayer (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.layer;

public abstract class GenLayer {
    protected GenLayer field_75909_a;

    public GenLayer(long seed) {
    }

    public abstract int[] func_75904_a(int areaX, int areaZ, int width, int depth);
}
