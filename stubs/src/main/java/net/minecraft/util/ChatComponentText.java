// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatComponentText (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class ChatComponentText extends ChatComponentStyle {
    private final String field_150267_b;

    public ChatComponentText(String text) {
        this.field_150267_b = text;
    }

    @Override
    public String func_150261_e() {
        return field_150267_b;
    }
}
