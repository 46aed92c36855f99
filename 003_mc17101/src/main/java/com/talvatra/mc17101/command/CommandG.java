/*
 * Switches a player's game mode from a short mode argument. The target is a named online player if
 * one is given, otherwise the sender. After the argument checks it parses the mode, resolves the
 * target, sets the mode and clears the fall distance. It then announces the change with the
 * standard gamemode success keys. A console sender has to name a player.
 */
package com.talvatra.mc17101.command;

import java.util.Locale;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.WorldSettings;

/** Short game-mode alias: /g <c|s|a> [player]. */
public final class CommandG extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "g";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/g <c/s/a> [player]";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments, the usage is sent as a message instead of throwing a usage error.
        if (args.length < 1) {
            sender.func_145747_a(new ChatComponentTranslation("commands.common.usage", func_71518_a(sender)));
            return;
        }

        WorldSettings.GameType mode = parseGameMode(args[0]);
        if (mode == null) {
            sender.func_145747_a(new ChatComponentTranslation("commands.g.unknownMode", args[0]));
            return;
        }

        final EntityPlayerMP target;
        if (args.length >= 2) {
            // Online players only, looked up by exact name.
            target = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
            if (target == null) {
                sender.func_145747_a(new ChatComponentTranslation("commands.common.playerNotFound", args[1]));
                return;
            }
        } else if (sender instanceof EntityPlayerMP) {
            target = (EntityPlayerMP) sender;
        } else {
            sender.func_145747_a(new ChatComponentTranslation("commands.g.consolePlayer"));
            return;
        }

        target.func_71033_a(mode);
        // Reset the fall distance so no fall damage carries over from before the switch.
        target.field_70143_R = 0.0F;

        ChatComponentTranslation modeName =
                new ChatComponentTranslation("gameMode." + mode.func_77149_b());
        // The two are compared as objects: the "other" message is sent whenever the target object
        // is not the sender.
        if (target != sender) {
            func_152374_a(sender, this, 1, "commands.gamemode.success.other",
                    target.func_70005_c_(), modeName);
        } else {
            func_152374_a(sender, this, 1, "commands.gamemode.success.self", modeName);
        }
    }

    /** Accepts a letter, the numeric id or the full name of the mode. */
    private WorldSettings.GameType parseGameMode(String input) {
        // Lower-casing uses Locale.ROOT, so "C" and "Creative" match whatever the server locale
        // is. For example "1" gives CREATIVE, while "3" returns null and the caller reports
        // unknownMode.
        switch (input.toLowerCase(Locale.ROOT)) {
            case "c": case "1": case "creative": return WorldSettings.GameType.CREATIVE;
            case "s": case "0": case "survival": return WorldSettings.GameType.SURVIVAL;
            case "a": case "2": case "adventure": return WorldSettings.GameType.ADVENTURE;
            default: return null;
        }
    }
}
