// Stand-in for Minecraft 1.7.10: net.minecraft.command.PlayerNotFoundException (no registry serves it); only what this mod uses.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
}
