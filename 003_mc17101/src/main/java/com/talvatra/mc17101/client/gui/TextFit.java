package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.FontRenderer;

/** Short GUI label fitting. Client-only. */
@SideOnly(Side.CLIENT)
public final class TextFit {

    private TextFit() {}

    /** Truncate with an ellipsis so long titles don't overflow the panel. */
    public static String fit(FontRenderer fr, String text, int widgetWidth) {
        if (fr == null || text == null) return text;
        // 8 px of the widget width is kept free as padding.
        int max = widgetWidth - 8;
        if (fr.func_78256_a(text) <= max) return text;
        String ellipsis = "\u2026";
        String s = text;
        // The loop stops at one character, so a very narrow widget can still get text wider than
        // max.
        while (s.length() > 1 && fr.func_78256_a(s + ellipsis) > max) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }
}
