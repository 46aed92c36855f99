// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandHandler (no registry serves it); only what this mod uses.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/** Runs typed command lines through the registered commands. */
public class CommandHandler implements ICommandManager {
    private final Map<String, ICommand> field_71562_a = new HashMap<>();
    private final Set<ICommand> field_71561_b = new HashSet<>();

    /**
     * Runs one line ("/" optional): the first word names the command (or an alias), the rest are its arguments.
     * A sender without permission, an unknown command, and a CommandException are reported to the sender in red.
     * Returns 1 when the command ran, else 0.
     */
    @Override
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        String name = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        ICommand command = field_71562_a.get(name);
        if (command == null) {
            error(sender, new ChatComponentTranslation("commands.generic.notFound"));
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            error(sender, new ChatComponentTranslation("commands.generic.permission"));
            return 0;
        }
        CommandEvent event = new CommandEvent(command, sender, args);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.exception != null) {
                error(sender, new ChatComponentTranslation("commands.generic.exception"));
            }
            return 0;
        }
        try {
            command.func_71515_b(sender, event.parameters);
            return 1;
        } catch (WrongUsageException e) {
            error(sender, new ChatComponentTranslation("commands.generic.usage",
                    new ChatComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            error(sender, new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            error(sender, new ChatComponentTranslation("commands.generic.exception"));
            e.printStackTrace();
        }
        return 0;
    }

    private static void error(ICommandSender sender, ChatComponentTranslation message) {
        message.func_150256_b().func_150238_a(EnumChatFormatting.RED);
        sender.func_145747_a(message);
    }

    /** Registers a command under its name and its aliases (an alias never replaces a taken name). */
    public ICommand func_71560_a(ICommand command) {
        field_71562_a.put(command.func_71517_b(), command);
        field_71561_b.add(command);
        List aliases = command.func_71514_a();
        if (aliases != null) {
            for (Object alias : aliases) {
                ICommand taken = field_71562_a.get(alias);
                if (taken == null || !taken.func_71517_b().equals(alias)) field_71562_a.put((String) alias, command);
            }
        }
        return command;
    }

    /** The completions of a partly typed line: command names for the first word, else the command's own. */
    @Override
    public List func_71558_b(ICommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String name = words[0];
        if (words.length == 1) {
            List names = new ArrayList();
            for (Map.Entry<String, ICommand> e : field_71562_a.entrySet()) {
                if (CommandBase.func_71530_a(words, e.getKey()).size() > 0 && e.getValue().func_71519_b(sender)) {
                    names.add(e.getKey());
                }
            }
            return names;
        }
        ICommand command = field_71562_a.get(name);
        if (command == null || !command.func_71519_b(sender)) return null;
        return command.func_71516_a(sender, Arrays.copyOfRange(words, 1, words.length));
    }
}
