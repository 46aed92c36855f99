// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatAllowedCharacters (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class ChatAllowedCharacters {
    public static boolean func_71566_a(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }
}
