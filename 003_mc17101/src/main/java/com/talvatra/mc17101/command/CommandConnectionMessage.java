/*
 * Sets a custom join or leave message, depending on the join flag a subclass passes in. The
 * execute method splits into three paths: -all sets the shared message, -p sets a named player's
 * message, and anything else sets the sender's own message. The first two paths need level 2 on
 * the sender. Every path builds its text through checkedMessage, stores it with setOwn or
 * setShared, and ends with confirm. Both setters call ServerMessageData.save right after writing.
 * A console sender without a flag writes the shared message, because it has no per-player slot.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.config.PlayerPerks;
import com.talvatra.mc17101.core.config.ServerMessageData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.PlayerNotFoundException;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.UsernameCache;

/**
 * Shared parsing for the join/leave custom-message commands. Message text may
 * contain %player% for the username. Personal messages need the cosmetics perk;
 * setting someone else's or the shared fallback needs op level 2; an empty
 * message resets to the default.
 */
public abstract class CommandConnectionMessage extends CommandBaseFix {

    /**
     * The limit is checked on the joined text before the %player% prefix is added, so a stored
     * message can be up to 9 characters longer (64 + "%player% " = 73).
     */
    private static final int MAX_MESSAGE_CHARS = 64;

    /**
     * True selects the join setters and field in setOwn and setShared; false selects the leave
     * ones.
     */
    private final boolean join;

    protected CommandConnectionMessage(boolean join) {
        this.join = join;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/" + func_71517_b()
                + " <message>  |  OP: -p <player> [message], -all [message]  |  %player% = name, no message = remove";
    }

    @Override
    public int func_82362_a() {
        // Level 0 lets anyone reach execute; the level 2 check for -p and -all is done inside it,
        // so plain users can still set their own message.
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Only the first argument is checked for a flag, so "hello -p" is treated as an own
        // message whose text contains "-p".
        boolean others = args.length > 0 && ("-p".equals(args[0]) || "-all".equals(args[0]));

        if (others) {
            if (!sender.func_70003_b(2, func_71517_b())) {
                throw new CommandException("commands.generic.permission", new Object[0]);
            }
            if ("-all".equals(args[0])) {
                // Everything after -all becomes the message; "-all" on its own gives an empty
                // message, which means reset and is confirmed with the .reset key.
                String message = checkedMessage(sender, args, 1);
                if (message == null) return;
                setShared(message);
                confirm(sender, message, "-all");
                return;
            }
            // -p without a name is a usage error rather than an own message.
            if (args.length < 2) {
                throw new WrongUsageException(func_71518_a(sender), new Object[0]);
            }
            // Throws PlayerNotFoundException when the name is neither online nor cached, so the
            // command ends before anything is stored.
            String[] target = findPlayer(sender, args[1]);
            String message = checkedMessage(sender, args, 2);
            if (message == null) return;
            // target[0] is the UUID string findPlayer built, turned back into a UUID for the
            // per-player setter.
            setOwn(UUID.fromString(target[0]), message);
            confirm(sender, message, target[1]);
            return;
        }

        // Own message - needs the cosmetics perk, console included.
        if (!PlayerPerks.canUseCosmetics(sender, func_71517_b())) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.noPerk"));
            return;
        }
        String message = checkedMessage(sender, args, 0);
        if (message == null) return;
        // The console has no UUID, so its own message falls back to the shared slot and is
        // confirmed with the -all tag.
        if (sender instanceof EntityPlayerMP) {
            setOwn(((EntityPlayerMP) sender).func_110124_au(), message);
            confirm(sender, message, null);
        } else {
            setShared(message);
            confirm(sender, message, "-all");
        }
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"-p", "-all"});
        }
        if (args.length == 2 && "-p".equals(args[0])) {
            // Only online names are suggested after -p, although findPlayer also accepts cached
            // offline names.
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }

    /** Joins args[from..] and enforces the cap; null = too long (already messaged). */
    private String checkedMessage(ICommandSender sender, String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        // Arguments are rejoined with single spaces, e.g. ["Welcome","back"] gives "Welcome back"
        // (12 characters).
        for (int i = from; i < args.length; i++) {
            if (i > from) sb.append(' ');
            sb.append(args[i]);
        }
        // Example: 65 joined characters sends tooLong with 64 and 65 and returns null; every
        // caller then returns without saving.
        if (sb.length() > MAX_MESSAGE_CHARS) {
            sender.func_145747_a(new ChatComponentTranslation(
                    "commands.common.tooLong", MAX_MESSAGE_CHARS, sb.length()));
            return null;
        }
        String message = sb.toString();
        // Messages without a %player% placeholder get the name prefixed.
        if (!message.isEmpty() && !message.contains("%player%")) {
            message = "%player% " + message;
        }
        return message;
    }

    /** [uuid, name] for an online or previously-seen player. */
    private static String[] findPlayer(ICommandSender sender, String name) {
        try {
            // Online players are tried first, by the sender-aware lookup.
            EntityPlayerMP online = func_82359_c(sender, name);
            return new String[]{online.func_110124_au().toString(), online.func_70005_c_()};
        } catch (PlayerNotFoundException notOnline) {
            // Fall back to Forge's UsernameCache so offline players can be targeted.
            for (Map.Entry<UUID, String> known : UsernameCache.getMap().entrySet()) {
                if (known.getValue().equalsIgnoreCase(name)) {
                    return new String[]{known.getKey().toString(), known.getValue()};
                }
            }
            // Rethrowing the original exception keeps the standard not-found error when the cache
            // has no match either.
            throw notOnline;
        }
    }

    private void setOwn(UUID player, String message) {
        if (join) ServerMessageData.setPlayerJoinMessage(player, message);
        else ServerMessageData.setPlayerLeaveMessage(player, message);
        ServerMessageData.save();
    }

    private void setShared(String message) {
        if (join) ServerMessageData.customJoinMessage = message;
        else ServerMessageData.customLeaveMessage = message;
        ServerMessageData.save();
    }

    private void confirm(ICommandSender sender, String message, String whose) {
        // The key is built from this command's name, e.g. a command named X gives commands.X.set,
        // or commands.X.reset for an empty message.
        String key = "commands." + func_71517_b() + (message.isEmpty() ? ".reset" : ".set");
        IChatComponent line = message.isEmpty()
                ? new ChatComponentTranslation(key)
                : new ChatComponentTranslation(key, message);
        // whose is null only for a player's own message; otherwise a gray suffix names the target
        // player or -all.
        if (whose != null) {
            line.func_150257_a(new ChatComponentText(EnumChatFormatting.GRAY + " (" + whose + ")"));
        }
        sender.func_145747_a(line);
    }
}
