// Stand-in for Minecraft 1.7.10: net.minecraft.command.SyntaxErrorException (no registry serves it); only what this mod uses.
package net.minecraft.command;

public class SyntaxErrorException extends CommandException {
    public SyntaxErrorException(String key, Object... args) {
        super(key, args);
    }
}
