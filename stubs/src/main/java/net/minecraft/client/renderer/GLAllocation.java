// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.GLAllocation (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

public class GLAllocation {
    private static int nextList = 1;

    public static synchronized int func_74526_a(int range) {
        int first = nextList;
        nextList += range;
        return first;
    }
    public static synchronized void func_74523_b(int list) {}
}
