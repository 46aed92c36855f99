package com.talvatra.mc17101.client;

import com.talvatra.mc17101.core.SignText;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

/**
 * Length and rendered-width gating for sign typing.
 */
@SideOnly(Side.CLIENT)
public final class SignTyping {

    private SignTyping() {
    }

    /** Raw length, format-code-free length and rendered pixel width must all stay in budget. */
    public static boolean fits(String line) {
        // 90 raw characters leaves room for format codes around 30 visible ones; the rendered
        // width is capped at 90 pixels as well.
        if (line.length() > 90) {
            return false;
        }
        if (SignText.visibleLength(line) > 30) {
            return false;
        }
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        // width is measured on the text with section codes; no font means no width check
        return font == null || font.func_78256_a(SignText.withSectionCodes(line)) <= 90;
    }
}
