// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.IReloadableResourceManager (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

public interface IReloadableResourceManager extends IResourceManager {
    void func_110542_a(IResourceManagerReloadListener listener);
}
