// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.layer.IntCache (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.layer;

public class IntCache {
    public static synchronized int[] func_76445_a(int size) {
        return new int[size];
    }

    public static synchronized void func_76446_a() {
    }
}
