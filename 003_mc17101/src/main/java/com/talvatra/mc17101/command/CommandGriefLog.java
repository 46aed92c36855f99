/*
 * Shows grief log entries from GriefLogger.INSTANCE in one of three ways, chosen by the first
 * argument: the newest entries, entries around the sending player, or entries for one player name.
 * Each branch fills results and sends its own header. The shared tail then prints each entry's
 * format() line, or a no-entries note. Tab completion and the username-index override follow the
 * same rule: only the player subcommand takes a name.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.handler.admin.GriefLogger;

import java.util.List;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * /grieflog — view the grief log.
 *
 * Usage:
 *   /grieflog                   — last 10 entries
 *   /grieflog near [radius]     — entries near your position (default 20 blocks)
 *   /grieflog player <name>     — entries for one player
 *
 * Tab-completable. Limit defaults to 10.
 */
public final class CommandGriefLog extends CommandBaseFix {

    /**
     * Cap passed to every GriefLogger query; no argument changes it.
     */
    private static final int DEFAULT_COUNT   = 10;
    /**
     * Used when near is given without a radius.
     */
    private static final int DEFAULT_RADIUS  = 20;

    @Override public String func_71517_b() { return "grieflog"; }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/grieflog [near [radius] | player <name>]";
    }

    @Override
    public int func_82362_a() { return 2; }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        List<GriefLogger.LogEntry> results;

        if (args.length == 0) {
            // Most recent entries
            results = GriefLogger.INSTANCE.getRecent(DEFAULT_COUNT);
            sender.func_145747_a(new ChatComponentText(
                "\u00a76[GriefLog] \u00a7fLast " + results.size() + " entries:"));

        } else if (args[0].equalsIgnoreCase("near")) {
            // near needs a position, so non-player senders such as the console are stopped here.
            if (!(sender instanceof EntityPlayerMP)) {
                sender.func_145747_a(new ChatComponentText("\u00a7cMust be a player to use 'near'."));
                return;
            }
            EntityPlayerMP player = (EntityPlayerMP) sender;
            int radius = DEFAULT_RADIUS;
            if (args.length >= 2) {
                try {
                    // Non-numeric input such as "ten" is reported and ends the command; zero or
                    // negative values are raised to 1.
                    radius = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    sender.func_145747_a(new ChatComponentText("\u00a7cInvalid radius: " + args[1]));
                    return;
                }
                if (radius < 1) radius = 1;
            }
            // The position is cast toward zero, so x = -3.7 becomes -3, not the floored block -4.
            // The dimension comes from the player.
            results = GriefLogger.INSTANCE.getNear(
                (int)player.field_70165_t,
                (int)player.field_70163_u,
                (int)player.field_70161_v,
                player.field_71093_bK,
                radius, DEFAULT_COUNT);
            sender.func_145747_a(new ChatComponentText(
                "\u00a76[GriefLog] \u00a7f" + results.size() + " entries within " + radius + " blocks:"));

        } else if (args[0].equalsIgnoreCase("player")) {
            if (args.length < 2) {
                sender.func_145747_a(new ChatComponentText(
                    "\u00a7cUsage: /grieflog player <name>"));
                return;
            }
            // The name is passed as typed; how it is matched is up to GriefLogger.
            results = GriefLogger.INSTANCE.getByPlayer(args[1], DEFAULT_COUNT);
            sender.func_145747_a(new ChatComponentText(
                "\u00a76[GriefLog] \u00a7f" + results.size() + " entries for \u00a7e"
                + args[1] + "\u00a7f:"));

        } else {
            // Any other first word, e.g. "recent", only prints the usage.
            sender.func_145747_a(new ChatComponentText(
                "\u00a7cUsage: " + func_71518_a(sender)));
            return;
        }

        if (results.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("\u00a77  No entries found."));
        } else {
            for (GriefLogger.LogEntry e : results) {
                sender.func_145747_a(new ChatComponentText("  " + e.format()));
            }
        }
    }

    /**
     * args[1] is a username only when args[0] is "player".
     * "near" has a numeric arg (radius), not a username.
     */
    @Override
    public boolean func_82358_a(String[] args, int index) {
        // Makes only the name after "player" count as a username; the radius after "near" does
        // not.
        return index == 1 && args.length > 0 && args[0].equalsIgnoreCase("player");
    }

    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"near", "player"});
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("player")) {
            // Only online names are suggested, though the log may hold players who are offline.
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
