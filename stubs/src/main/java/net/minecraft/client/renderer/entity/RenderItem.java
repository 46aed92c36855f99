// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderItem (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

public class RenderItem extends Render {
    public float field_77023_b;
    protected ResourceLocation func_110775_a(Entity entity) { return null; }
    /**
     * Both draw nothing here; Minecraft renders the stack into the GUI at x, y.
     */
    public void func_82406_b(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {}
    public void func_94148_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String text) {}
}
