// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiButton (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

public class GuiButton extends Gui {
    public int field_146120_f = 200;
    public int field_146121_g = 20;
    public int field_146128_h;
    public int field_146129_i;
    public String field_146126_j;
    public int field_146127_k;
    public boolean field_146124_l = true;
    public boolean field_146125_m = true;

    public GuiButton(int id, int x, int y, String text) {
        this(id, x, y, 200, 20, text);
    }

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        this.field_146127_k = id;
        this.field_146128_h = x;
        this.field_146129_i = y;
        this.field_146120_f = width;
        this.field_146121_g = height;
        this.field_146126_j = text;
    }

    /**
     * Draws nothing here; Minecraft draws the button texture and its label when the button is
     * visible.
     */
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {}
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && field_146125_m && mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
    }
    protected boolean field_146123_n;

    public int func_146114_a(boolean mouseOver) {
        if (!field_146124_l) return 0;
        return mouseOver ? 2 : 1;
    }
    protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {}
    public void func_146118_a(int mouseX, int mouseY) {}
    protected static final ResourceLocation field_146122_a = new ResourceLocation("textures/gui/widgets.png");
}
