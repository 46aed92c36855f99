// Stand-in for Minecraft 1.7.10: net.minecraft.event.HoverEvent (no registry serves it); only what this mod uses.
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

public class HoverEvent {
    public static enum Action {
        SHOW_TEXT, SHOW_ACHIEVEMENT, SHOW_ITEM;
    }

    public HoverEvent(Action action, IChatComponent value) {
    }
}
