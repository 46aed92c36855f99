/*
 * Prints login history from LoginLogger.INSTANCE. With a name, it shows up to ten entries for that
 * player; otherwise it shows the ten most recent events, each as its format() line. The first
 * argument is the only username slot and tab-completes online names.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.handler.admin.LoginLogger;

import java.util.List;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * /logins — recent login events and per-player history.
 *
 * Usage:
 *   /logins         — last 10 events
 *   /logins <name>  — history for one player
 */
public final class CommandLogins extends CommandBaseFix {

    /**
     * Cap used by both queries; no argument changes it.
     */
    private static final int DEFAULT_COUNT = 10;

    @Override public String func_71517_b() { return "logins"; }

    @Override
    public String func_71518_a(ICommandSender sender) { return "/logins [player]"; }

    @Override
    public int func_82362_a() { return 2; }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        List<LoginLogger.LoginEntry> results;

        if (args.length >= 1) {
            // Only args[0] is used; any further arguments are ignored.
            results = LoginLogger.INSTANCE.getByPlayer(args[0], DEFAULT_COUNT);
            // Unlike the recent-events header, this one shows no count; an empty result is
            // reported by the shared tail.
            sender.func_145747_a(new ChatComponentText(
                    "\u00A76[Logins] \u00A7fHistory for \u00A7e" + args[0] + "\u00A7f:"));
        } else {
            results = LoginLogger.INSTANCE.getRecent(DEFAULT_COUNT);
            sender.func_145747_a(new ChatComponentText(
                    "\u00A76[Logins] \u00A7fLast " + results.size() + " events:"));
        }

        if (results.isEmpty()) {
            sender.func_145747_a(new ChatComponentText("\u00A77  No login history found."));
        } else {
            for (LoginLogger.LoginEntry e : results) {
                sender.func_145747_a(new ChatComponentText("  " + e.format()));
            }
        }
    }

    @Override
    public boolean func_82358_a(String[] args, int index) { return index == 0; }

    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            // Only online names are offered, though history may exist for offline players.
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return null;
    }
}
