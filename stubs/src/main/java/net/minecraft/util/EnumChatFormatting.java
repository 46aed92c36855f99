// Stand-in for Minecraft 1.7.10: net.minecraft.util.EnumChatFormatting (no registry serves it); only what this mod uses.
package net.minecraft.util;

public enum EnumChatFormatting {
    AQUA, DARK_AQUA, DARK_GRAY, GOLD, GRAY, GREEN, LIGHT_PURPLE, RED, RESET, WHITE, YELLOW;
}
