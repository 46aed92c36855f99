// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureMap (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

public class TextureMap implements IIconRegister {
}
