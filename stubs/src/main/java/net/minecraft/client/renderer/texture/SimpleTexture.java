// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.SimpleTexture (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation field_110568_b;

    public SimpleTexture(ResourceLocation location) {
        this.field_110568_b = location;
    }

    public void func_110551_a(IResourceManager manager) throws IOException {}
}
