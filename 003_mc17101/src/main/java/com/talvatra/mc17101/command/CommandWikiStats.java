/*
 * Routes wiki statistics admin subcommands to WikiStatsService, first moving execution onto the
 * server thread when it is called from elsewhere. Tab completion follows the same verb grammar: it
 * offers online player names for alias add and the old-name side of configured aliases for alias
 * remove. Each verb is matched on an exact argument count, and any shape that fits no branch gets
 * the usage message. Operator level 3 is required.
 */
package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsService;
import com.gtnewhorizon.gtnhlib.util.ServerThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

/** Admin command for the wiki statistics feature. */
public final class CommandWikiStats extends CommandBaseFix {

    @Override
    public String func_71517_b() {
        return "wikistats";
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/wikistats <test|push [all]|scan|icons setup|auto <on|off|status>|alias <add old current|remove old|list>>";
    }

    @Override
    public int func_82362_a() {
        return 3;
    }

    /**
     * Completion goes by position: the first word is the verb, the second depends on the verb, and
     * only alias has a third or fourth word to complete.
     */
    @Override
    public List func_71516_a(final ICommandSender sender, final String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"test", "push", "scan", "icons", "auto", "alias"});
        }
        // Lowercased once here so the verb checks below can use plain equals.
        final String verb = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            if ("push".equals(verb)) {
                return func_71530_a(args, new String[]{"all"});
            }
            if ("icons".equals(verb)) {
                return func_71530_a(args, new String[]{"setup"});
            }
            if ("auto".equals(verb)) {
                return func_71530_a(args, new String[]{"on", "off", "status"});
            }
            if ("alias".equals(verb)) {
                return func_71530_a(args, new String[]{"add", "remove", "list"});
            }
            return null;
        }
        // Only alias takes arguments past the second, so every other verb stops completing here.
        if (!"alias".equals(verb)) {
            return null;
        }
        // Both the old and the current name in alias add are completed from the online player
        // list.
        if ("add".equalsIgnoreCase(args[1]) && (args.length == 3 || args.length == 4)) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        if ("remove".equalsIgnoreCase(args[1]) && args.length == 3) {
            final List<String> olds = new ArrayList<String>();
            // Alias entries are kept as "old=current" strings, and the old name is the text before
            // the first '='; for example "Steve=Alex" offers "Steve", while an entry with no '='
            // is offered whole.
            for (final String entry : WikiStatsConfig.getPlayerNameAliases()) {
                final int equals = entry.indexOf('=');
                olds.add(equals < 0 ? entry : entry.substring(0, equals));
            }
            return func_71530_a(args, olds.toArray(new String[olds.size()]));
        }
        return null;
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] arguments) {
        // Off the server thread the work is queued as a scheduled task and this call returns at
        // once, so the service calls always run on the server thread.
        if (!ServerThreadUtil.isCallingFromMinecraftThread()) {
            ServerThreadUtil.addScheduledTask(() -> run(sender, arguments));
            return;
        }
        run(sender, arguments);
    }

    private void run(final ICommandSender sender, final String[] arguments) {
        // Every branch checks the exact argument count, so a form with extra words, such as "test
        // now", matches nothing and ends at the usage message.
        if (arguments.length == 1 && "test".equalsIgnoreCase(arguments[0])) {
            WikiStatsService.startConnectionTest(sender);
            return;
        }
        if (arguments.length == 1 && "push".equalsIgnoreCase(arguments[0])) {
            WikiStatsService.startPublish(sender);
            return;
        }
        if (arguments.length == 2 && "push".equalsIgnoreCase(arguments[0]) && "all".equalsIgnoreCase(arguments[1])) {
            WikiStatsService.startAllStatsPublish(sender);
            return;
        }
        if (arguments.length == 1 && "scan".equalsIgnoreCase(arguments[0])) {
            WikiStatsService.startScan(sender);
            return;
        }
        if (arguments.length == 2 && "icons".equalsIgnoreCase(arguments[0])
            && "setup".equalsIgnoreCase(arguments[1])) {
            WikiStatsService.startIconSetup(sender);
            return;
        }
        // An auto value other than on, off or status returns from no branch and drops through to
        // the usage message.
        if (arguments.length == 2 && "auto".equalsIgnoreCase(arguments[0])) {
            if ("on".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.setAutomaticPublishing(sender, true);
                return;
            } else if ("off".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.setAutomaticPublishing(sender, false);
                return;
            } else if ("status".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.showAutomaticPublishing(sender);
                return;
            }
        }
        // alias add needs exactly four words, remove three and list two; any other count drops
        // through to the usage message.
        if (arguments.length >= 2 && "alias".equalsIgnoreCase(arguments[0])) {
            if (arguments.length == 4 && "add".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.addPlayerNameAlias(sender, arguments[2], arguments[3]);
                return;
            } else if (arguments.length == 3 && "remove".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.removePlayerNameAlias(sender, arguments[2]);
                return;
            } else if (arguments.length == 2 && "list".equalsIgnoreCase(arguments[1])) {
                WikiStatsService.listPlayerNameAliases(sender);
                return;
            }
        }
        sender.func_145747_a(new ChatComponentTranslation("commands.common.usage", func_71518_a(sender)));
    }
}
