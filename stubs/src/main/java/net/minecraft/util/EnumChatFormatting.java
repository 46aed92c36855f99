// Stand-in for Minecraft 1.7.10: net.minecraft.util.EnumChatFormatting (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.Locale;

public enum EnumChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), OBFUSCATED('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true),
    ITALIC('o', true), RESET('r');

    private final char field_96329_z;
    private final boolean field_96303_A;
    private final String field_96304_B;

    EnumChatFormatting(char code) {
        this(code, false);
    }

    EnumChatFormatting(char code, boolean fancy) {
        this.field_96329_z = code;
        this.field_96303_A = fancy;
        this.field_96304_B = "\u00a7" + code;
    }

    /** The text without its formatting codes. */
    public static String func_110646_a(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }

    public char func_96298_a() {
        return field_96329_z;
    }

    public boolean func_96302_c() {
        return !field_96303_A && this != RESET;
    }

    public String func_96297_d() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return field_96304_B;
    }
}
