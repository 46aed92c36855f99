// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.AbstractTexture (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements ITextureObject {
    protected int field_110553_a = -1;

    public int func_110552_b() { return field_110553_a; }
}
