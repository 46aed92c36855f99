// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.DynamicTexture (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class DynamicTexture extends AbstractTexture {
    private final int[] field_110566_b;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), field_110566_b, 0, image.getWidth());
    }

    public DynamicTexture(int width, int height) {
        this.field_110566_b = new int[width * height];
    }

    /**
     * Uploads nothing here; Minecraft pushes the pixel array to the GL texture.
     */
    public void func_110564_a() {}
    public int[] func_110565_c() { return field_110566_b; }
}
