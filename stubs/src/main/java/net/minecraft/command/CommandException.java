// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandException (no registry serves it); only what this mod uses.
package net.minecraft.command;

/** A command failed; the message is a translation key with its arguments. */
public class CommandException extends RuntimeException {
    private final Object[] field_74845_a;

    public CommandException(String key, Object... args) {
        super(key);
        this.field_74845_a = args;
    }

    public Object[] func_74844_a() {
        return field_74845_a;
    }
}
