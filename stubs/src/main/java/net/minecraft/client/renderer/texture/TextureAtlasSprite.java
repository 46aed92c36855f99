// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureAtlasSprite (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.IIcon;
import java.awt.image.BufferedImage;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.data.AnimationMetadataSection;
import net.minecraft.util.ResourceLocation;

public class TextureAtlasSprite implements IIcon {
    private final String field_110984_i;
    protected int field_110975_c;
    protected int field_110974_d;
    protected int field_130223_c;
    protected int field_130224_d;

    protected TextureAtlasSprite(String name) {
        this.field_110984_i = name;
    }

    public int func_130010_a() { return field_110975_c; }
    public int func_110967_i() { return field_110974_d; }
    public int func_94211_a() { return field_130223_c; }
    public int func_94216_b() { return field_130224_d; }
    /**
     * Always false here; Minecraft reports whether animation metadata was loaded.
     */
    public boolean func_130098_m() { return false; }
    public String func_94215_i() { return field_110984_i; }
    /**
     * Only records the first image's size here; Minecraft also stores the frames and animation.
     */
    public void func_147964_a(BufferedImage[] images, AnimationMetadataSection animation, boolean anisotropic) {
        if (images != null && images.length > 0 && images[0] != null) {
            this.field_130223_c = images[0].getWidth();
            this.field_130224_d = images[0].getHeight();
        }
    }
    public boolean hasCustomLoader(IResourceManager manager, ResourceLocation location) { return false; }
    public boolean load(IResourceManager manager, ResourceLocation location) { return true; }
}
