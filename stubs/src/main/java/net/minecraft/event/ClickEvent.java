// Stand-in for Minecraft 1.7.10: net.minecraft.event.ClickEvent (no registry serves it); only what this mod uses.
package net.minecraft.event;

public class ClickEvent {
    public static enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND;
    }

    public ClickEvent(Action action, String value) {
    }
}
