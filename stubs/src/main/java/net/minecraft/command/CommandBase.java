// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandBase (no registry serves it); only what this mod uses.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;

public abstract class CommandBase implements ICommand {
    /** The op level a sender needs (checked by func_71519_b). */
    public int func_82362_a() {
        return 4;
    }

    @Override
    public List func_71514_a() {
        return null;
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        return null;
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return false;
    }

    @Override
    public int compareTo(Object o) {
        return func_71517_b().compareTo(((ICommand) o).func_71517_b());
    }

    public static int func_71526_a(ICommandSender sender, String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new NumberInvalidException("commands.generic.num.invalid", text);
        }
    }

    /** The number in the text, which must lie in min..max. */
    public static int func_71532_a(ICommandSender sender, String text, int min, int max) {
        int value = func_71526_a(sender, text);
        if (value < min) throw new NumberInvalidException("commands.generic.num.tooSmall", value, min);
        if (value > max) throw new NumberInvalidException("commands.generic.num.tooBig", value, max);
        return value;
    }

    public static double func_82363_b(ICommandSender sender, String text) {
        try {
            double value = Double.parseDouble(text);
            if (!Double.isInfinite(value) && !Double.isNaN(value)) return value;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new NumberInvalidException("commands.generic.num.invalid", text);
    }

    /** The decimal number in the text, which must lie in min..max. */
    public static double func_110661_a(ICommandSender sender, String text, double min, double max) {
        double value = func_82363_b(sender, text);
        if (value < min) throw new NumberInvalidException("commands.generic.double.tooSmall", value, min);
        if (value > max) throw new NumberInvalidException("commands.generic.double.tooBig", value, max);
        return value;
    }

    /** The sender as a player; anyone else gets "You must specify which player you wish to perform this action on". */
    public static EntityPlayerMP func_71521_c(ICommandSender sender) {
        if (sender instanceof EntityPlayerMP) return (EntityPlayerMP) sender;
        throw new PlayerNotFoundException("You must specify which player you wish to perform this action on.");
    }

    /** The online player of that name, looked up in the server's player list. */
    public static EntityPlayerMP func_82359_c(ICommandSender sender, String name) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        EntityPlayerMP player = server == null || server.func_71203_ab() == null ? null
                : server.func_71203_ab().func_152612_a(name);
        if (player == null) throw new PlayerNotFoundException();
        return player;
    }

    /** The words starting with the last argument (case-insensitive). */
    public static List func_71530_a(String[] args, String... options) {
        String last = args.length == 0 ? "" : args[args.length - 1];
        List matches = new ArrayList();
        for (String option : options) {
            if (option.regionMatches(true, 0, last, 0, last.length())) matches.add(option);
        }
        return matches;
    }

    public static void func_152373_a(ICommandSender sender, ICommand command, String key, Object... args) {
        func_152374_a(sender, command, 0, key, args);
    }

    /**
     * Reports what the sender did: to the online ops (but the sender), to the console (unless the console
     * did it), and, unless bit 1 of flags is set, to the sender.
     */
    public static void func_152374_a(ICommandSender sender, ICommand command, int flags, String key, Object... args) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        ChatComponentTranslation line = new ChatComponentTranslation("chat.type.admin", sender.func_70005_c_(),
                new ChatComponentTranslation(key, args));
        line.func_150256_b().func_150238_a(EnumChatFormatting.GRAY);
        if (server != null) {
            for (Object o : server.func_71203_ab().field_72404_b) {
                EntityPlayerMP player = (EntityPlayerMP) o;
                if (player != sender && server.func_71203_ab().func_152596_g(player.func_146103_bH())) {
                    player.func_145747_a(line);
                }
            }
            if (sender != server) server.func_145747_a(line);
        }
        if ((flags & 1) != 1) sender.func_145747_a(new ChatComponentTranslation(key, args));
    }
}
