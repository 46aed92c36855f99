// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.IImageBuffer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

public interface IImageBuffer {
}
