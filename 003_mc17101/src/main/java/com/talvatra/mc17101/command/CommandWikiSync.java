package com.talvatra.mc17101.command;

import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.diag.AcousticTraces;
import com.talvatra.mc17101.diag.EntitySpawnProbe;
import com.talvatra.mc17101.diag.ProbeDirector;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.server.CommandBlockLogic;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;

/**
 * {@code /wikisync} - maintenance console for the wiki statistics' background sampling. Only the
 * server console and the player named {@link WikiStatsConfig#maintenanceOperator} may use it;
 * command blocks never can.
 *
 * <pre>
 * /wikisync status
 * /wikisync sampling on|off
 * /wikisync probe ahead [distance]
 * /wikisync probe near &lt;player&gt; [distance]
 * /wikisync probe clear
 * /wikisync trace &lt;player&gt;
 * /wikisync trace clear
 * </pre>
 */
public final class CommandWikiSync extends CommandBaseFix {

    private static final double DEFAULT_DISTANCE = 12.0;

    @Override
    public String func_71517_b() {
        return "wikisync";
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/wikisync <status|sampling on|off|probe ahead|near|clear|trace <player>|clear>";
    }

    @Override
    public int func_82362_a() {
        return 4;
    }

    /** The console always, a command block never, a player only when named as the maintenance operator. */
    @Override
    public boolean func_71519_b(final ICommandSender sender) {
        if (sender instanceof CommandBlockLogic) return false;
        if (sender instanceof MinecraftServer) return true;
        String operator = WikiStatsConfig.maintenanceOperator;
        return sender instanceof EntityPlayerMP && operator != null && !operator.isEmpty()
            && operator.equalsIgnoreCase(sender.func_70005_c_());
    }

    @Override
    public List func_71516_a(final ICommandSender sender, final String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"status", "sampling", "probe", "trace"});
        }
        if (args.length == 2 && "sampling".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"on", "off"});
        }
        if (args.length == 2 && "probe".equalsIgnoreCase(args[0])) {
            return func_71530_a(args, new String[]{"ahead", "near", "clear"});
        }
        if ((args.length == 2 && "trace".equalsIgnoreCase(args[0]))
            || (args.length == 3 && "probe".equalsIgnoreCase(args[0]) && "near".equalsIgnoreCase(args[1]))) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return Collections.emptyList();
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args) {
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
            World world = sender.func_130014_f_();
            say(sender, "Background sampling " + (WikiStatsConfig.backgroundSampling ? "on" : "off")
                + ", probes " + (world == null ? 0 : ProbeDirector.count(world))
                + ", traces " + AcousticTraces.count());
            return;
        }
        String action = args[0].toLowerCase(java.util.Locale.ROOT);
        if ("sampling".equals(action) && args.length == 2) {
            WikiStatsConfig.backgroundSampling = "on".equalsIgnoreCase(args[1]);
            say(sender, "Background sampling " + (WikiStatsConfig.backgroundSampling ? "on" : "off"));
            return;
        }
        if ("probe".equals(action) && args.length >= 2) {
            String what = args[1].toLowerCase(java.util.Locale.ROOT);
            if ("ahead".equals(what)) {
                EntityPlayerMP operator = func_71521_c(sender);
                double distance = args.length >= 3 ? func_110661_a(sender, args[2], 1.0, 64.0) : DEFAULT_DISTANCE;
                report(sender, ProbeDirector.placeAhead(operator, distance));
                return;
            }
            if ("near".equals(what) && args.length >= 3) {
                EntityPlayerMP target = func_82359_c(sender, args[2]);
                double distance = args.length >= 4 ? func_110661_a(sender, args[3], 1.0, 64.0) : DEFAULT_DISTANCE;
                report(sender, ProbeDirector.placeNear(target, distance));
                return;
            }
            if ("clear".equals(what)) {
                World world = sender.func_130014_f_();
                say(sender, "Removed " + (world == null ? 0 : ProbeDirector.clearAll(world)) + " probes");
                return;
            }
        }
        if ("trace".equals(action) && args.length == 2) {
            if ("clear".equalsIgnoreCase(args[1])) {
                say(sender, "Stopped " + AcousticTraces.clearAll() + " traces");
                return;
            }
            EntityPlayerMP target = func_82359_c(sender, args[1]);
            say(sender, AcousticTraces.start(target, true)
                ? "Trace started for " + target.func_70005_c_()
                : "No trace could start for " + target.func_70005_c_());
            return;
        }
        throw new CommandException("commands.common.usage", func_71518_a(sender));
    }

    private static void report(ICommandSender sender, EntitySpawnProbe probe) {
        say(sender, probe == null ? "No spot found for a probe"
            : String.format(java.util.Locale.ROOT, "Probe placed at %.1f %.1f %.1f",
                probe.field_70165_t, probe.field_70163_u, probe.field_70161_v));
    }

    private static void say(ICommandSender sender, String text) {
        sender.func_145747_a(new ChatComponentText(text));
    }
}
