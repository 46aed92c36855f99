// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiTextField (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

/**
 * Typing is ignored and set text keeps any length here; Minecraft edits focused text and cuts it
 * to the maximum length.
 */
public class GuiTextField {
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    public int field_146219_i;
    private String text = "";
    private boolean focused;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    public void func_146178_a() {}
    public String func_146179_b() { return text; }
    public void func_146180_a(String text) { this.text = text; }
    public void func_146184_c(boolean enabled) {}
    public void func_146185_a(boolean background) {}
    public void func_146192_a(int mouseX, int mouseY, int button) {}
    public void func_146193_g(int color) {}
    public void func_146194_f() {}
    public void func_146195_b(boolean focused) { this.focused = focused; }
    public int func_146198_h() { return text.length(); }
    public boolean func_146201_a(char c, int key) { return false; }
    public void func_146203_f(int max) {}
    public void func_146204_h(int color) {}
    public boolean func_146206_l() { return focused; }
}
