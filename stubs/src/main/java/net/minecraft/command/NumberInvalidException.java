// Stand-in for Minecraft 1.7.10: net.minecraft.command.NumberInvalidException (no registry serves it); only what this mod uses.
package net.minecraft.command;

public class NumberInvalidException extends CommandException {
    public NumberInvalidException(String key, Object... args) {
        super(key, args);
    }
}
