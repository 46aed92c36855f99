// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.ITextureObject (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.client.resources.IResourceManager;

public interface ITextureObject {
    default void func_110551_a(IResourceManager manager) throws IOException {
    }
    int func_110552_b();
}
