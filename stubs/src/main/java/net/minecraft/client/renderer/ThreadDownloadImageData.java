// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.ThreadDownloadImageData (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.SimpleTexture;

import java.io.File;
import net.minecraft.util.ResourceLocation;

public class ThreadDownloadImageData extends SimpleTexture {
    private final IImageBuffer imageBuffer;

    public ThreadDownloadImageData(File cacheFile, String imageUrl, ResourceLocation fallback, IImageBuffer imageBuffer) {
        super(fallback);
        this.imageBuffer = imageBuffer;
    }
}
