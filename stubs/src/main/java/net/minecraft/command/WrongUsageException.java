// Stand-in for Minecraft 1.7.10: net.minecraft.command.WrongUsageException (no registry serves it); only what this mod uses.
package net.minecraft.command;

public class WrongUsageException extends SyntaxErrorException {
    public WrongUsageException(String usage, Object... args) {
        super(usage, args);
    }
}
