// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureManager (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.client.resources.IResourceManagerReloadListener;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class TextureManager implements IResourceManagerReloadListener {
    private final Map<ResourceLocation, ITextureObject> field_110585_a = new HashMap<ResourceLocation, ITextureObject>();
    private int dynamicCount;

    public void func_110577_a(ResourceLocation location) {}
    /**
     * Stores the texture without loading it and always reports success; Minecraft loads it first
     * and returns false if that fails.
     */
    public boolean func_110579_a(ResourceLocation location, ITextureObject texture) {
        field_110585_a.put(location, texture);
        return true;
    }
    public ITextureObject func_110581_b(ResourceLocation location) { return field_110585_a.get(location); }
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        ResourceLocation location = new ResourceLocation(String.format("dynamic/%s_%d", name, ++dynamicCount));
        func_110579_a(location, texture);
        return location;
    }
    public void func_147645_c(ResourceLocation location) { field_110585_a.remove(location); }
    public void func_110549_a(IResourceManager manager) {}
}
