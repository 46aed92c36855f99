// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureUtil (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class TextureUtil {
    public static void func_147942_a(int textureId) {}
    public static void func_147955_a(int[][] data, int width, int height, int x, int y, boolean blur, boolean clamp) {}
    public static int func_110989_a(int textureId, BufferedImage image, boolean blur, boolean clamp) { return textureId; }
}
