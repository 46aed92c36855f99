// Stand-in for Minecraft 1.7.10: net.minecraft.event.ClickEvent (no registry serves it); only what this mod uses.
package net.minecraft.event;

public class ClickEvent {
    public static enum Action {
        LEFT_CLICK_BLOCK, OPEN_FILE, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, RUN_COMMAND, SHOW_TEXT, SUGGEST_COMMAND;
    }

}
