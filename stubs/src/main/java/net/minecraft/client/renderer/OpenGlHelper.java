// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.OpenGlHelper (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

public class OpenGlHelper {
    public static int field_77476_b;
    public static float lastBrightnessX;
    public static float lastBrightnessY;

    public static void func_148821_a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static void func_77475_a(int unit, float x, float y) {
        lastBrightnessX = x;
        lastBrightnessY = y;
    }
    public static boolean func_148822_b() { return false; }
}
