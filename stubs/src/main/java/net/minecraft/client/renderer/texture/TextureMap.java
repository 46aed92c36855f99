// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.texture.TextureMap (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

public class TextureMap extends AbstractTexture implements IIconRegister {
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation field_110576_c = new ResourceLocation("textures/atlas/items.png");

    private final Map<String, TextureAtlasSprite> field_110574_e = new HashMap<String, TextureAtlasSprite>();
    private int field_110582_d;

    /**
     * A null name is accepted here; Minecraft throws IllegalArgumentException.
     */
    public IIcon func_94245_a(String name) {
        TextureAtlasSprite sprite = field_110574_e.get(name);
        if (sprite == null) {
            sprite = new TextureAtlasSprite(name);
            field_110574_e.put(name, sprite);
        }
        return sprite;
    }
    /**
     * Always 0 here; Minecraft takes the type in its constructor.
     */
    public int func_130086_a() { return field_110582_d; }
    public void func_147632_b(int anisotropy) {}
    public TextureAtlasSprite getTextureExtry(String name) { return field_110574_e.get(name); }
    public boolean setTextureEntry(String name, TextureAtlasSprite sprite) {
        if (field_110574_e.containsKey(name)) return false;
        field_110574_e.put(name, sprite);
        return true;
    }
}
