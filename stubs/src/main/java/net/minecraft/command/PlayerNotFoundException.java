// Stand-in for Minecraft 1.7.10: net.minecraft.command.PlayerNotFoundException (no registry serves it); only what this mod uses.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
    public PlayerNotFoundException() {
        this("commands.generic.player.notFound");
    }

    public PlayerNotFoundException(String key, Object... args) {
        super(key, args);
    }
}
