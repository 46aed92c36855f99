// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.player.PlayerInteractEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends PlayerEvent {
    public static enum Action {
        LEFT_CLICK_BLOCK, OPEN_FILE, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK, RUN_COMMAND, SHOW_TEXT, SUGGEST_COMMAND;
    }

}
