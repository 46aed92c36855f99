// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatStyle (no registry serves it); only what this mod uses.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    public ChatStyle func_150238_a(EnumChatFormatting color) {
        return this;
    }

    public ChatStyle func_150228_d(Boolean underlined) {
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent event) {
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent event) {
        return this;
    }
}
