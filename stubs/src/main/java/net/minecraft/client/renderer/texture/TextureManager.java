// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureManager (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.client.resources.IResourceManagerReloadListener;

public class TextureManager implements IResourceManagerReloadListener {
}
