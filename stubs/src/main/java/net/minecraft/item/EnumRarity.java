// Stand-in for Minecraft 1.7.10: net.minecraft.item.EnumRarity (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.util.EnumChatFormatting;

public enum EnumRarity {
    common(EnumChatFormatting.WHITE),
    uncommon(EnumChatFormatting.YELLOW),
    rare(EnumChatFormatting.AQUA),
    epic(EnumChatFormatting.LIGHT_PURPLE);

    public final EnumChatFormatting field_77937_e;

    EnumRarity(EnumChatFormatting color) {
        this.field_77937_e = color;
    }
}
