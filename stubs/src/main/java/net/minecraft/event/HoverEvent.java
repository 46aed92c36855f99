// Stand-in for Minecraft 1.7.10: net.minecraft.event.HoverEvent (no registry serves it); only what this mod uses.
package net.minecraft.event;

public class HoverEvent {
    public static enum Action {
        LEFT_CLICK_BLOCK, OPEN_FILE, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, RUN_COMMAND, SHOW_TEXT, SUGGEST_COMMAND;
    }

}
