// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.FontRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    public int field_78288_b = 9;

    /** Width at six pixels a character: the stand-in has no glyph metrics. */
    public int func_78256_a(String text) { return text == null ? 0 : text.length() * 6; }
    public int func_78261_a(String text, int x, int y, int color) { return 0; }
    public int func_78276_b(String text, int x, int y, int color) { return 0; }
    public String func_78269_a(String text, int width) { return text; }
    public void func_78279_b(String text, int x, int y, int width, int color) {}
    public int func_85187_a(String text, int x, int y, int color, boolean shadow) { return 0; }
    public int func_78267_b(String text, int width) { return field_78288_b * func_78271_c(text, width).size(); }
    public List func_78271_c(String text, int width) {
        List lines = new ArrayList();
        lines.add(text);
        return lines;
    }
}
