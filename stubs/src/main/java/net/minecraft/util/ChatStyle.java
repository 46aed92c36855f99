// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatStyle (no registry serves it); only what this mod uses.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private EnumChatFormatting field_150247_b;
    private Boolean field_150246_e;
    private ClickEvent field_150251_h;
    private HoverEvent field_150252_i;

    public ChatStyle func_150238_a(EnumChatFormatting color) {
        this.field_150247_b = color;
        return this;
    }

    public ChatStyle func_150228_d(Boolean underlined) {
        this.field_150246_e = underlined;
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent event) {
        this.field_150251_h = event;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent event) {
        this.field_150252_i = event;
        return this;
    }
}
