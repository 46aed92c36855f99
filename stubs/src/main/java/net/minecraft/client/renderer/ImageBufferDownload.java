// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.ImageBufferDownload (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import java.awt.image.BufferedImage;

public class ImageBufferDownload implements IImageBuffer {
    public BufferedImage func_78432_a(BufferedImage image) { return image; }
    public void func_152634_a() {}
}
