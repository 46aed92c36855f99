// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.SimpleTexture (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(ResourceLocation location) {
    }
}
