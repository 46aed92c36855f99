// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.IImageBuffer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import java.awt.image.BufferedImage;

public interface IImageBuffer {
    BufferedImage func_78432_a(BufferedImage image);
    void func_152634_a();
}
