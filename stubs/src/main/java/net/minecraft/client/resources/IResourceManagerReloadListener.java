// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.IResourceManagerReloadListener (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager manager);
}
