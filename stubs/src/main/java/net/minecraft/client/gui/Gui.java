// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.Gui (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

/**
 * Every drawing method here has an empty body; Minecraft's Gui fills rectangles and draws
 * textures, icons and text.
 */
public class Gui {
    protected float field_73735_i;

    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}
    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height, float tileWidth, float tileHeight) {}
    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) {}
    protected void func_73733_a(int left, int top, int right, int bottom, int colorTop, int colorBottom) {}
    public void func_73729_b(int x, int y, int u, int v, int width, int height) {}
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {}
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {}
    protected void func_73730_a(int x1, int x2, int y, int color) {}
    public static final ResourceLocation field_110325_k = new ResourceLocation("textures/gui/options_background.png");

    public void func_94065_a(int x, int y, IIcon icon, int width, int height) {}
}
