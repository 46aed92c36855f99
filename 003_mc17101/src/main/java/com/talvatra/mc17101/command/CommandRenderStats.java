package com.talvatra.mc17101.command;

import com.talvatra.mc17101.client.diag.RenderStats;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.ChatComponentText;

/**
 * {@code /renderstats [seconds]} - a client command that measures entity rendering for a while
 * (10 seconds unless given, 1 to 60) and prints the {@link RenderStats} report in chat when it
 * ends. Available to everyone (level 0).
 */
@SideOnly(Side.CLIENT)
public final class CommandRenderStats extends CommandBaseFix {

    private static final int DEFAULT_SECONDS = 10;

    private static final int MAX_SECONDS = 60;

    @Override
    public String func_71517_b() {
        return "renderstats";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/renderstats [seconds]";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length > 1) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        int seconds = args.length == 1 ? func_71532_a(sender, args[0], 1, MAX_SECONDS) : DEFAULT_SECONDS;
        if (!RenderStats.begin(seconds, CommandRenderStats::print)) {
            sender.func_145747_a(new ChatComponentText("§6[Render] §7a measurement is already running"));
            return;
        }
        sender.func_145747_a(new ChatComponentText("§6[Render] §7measuring for " + seconds + " s..."));
    }

    /** Prints the report to the player who is in the game when the measurement ends. */
    private static void print(List<String> lines) {
        ICommandSender player = Minecraft.func_71410_x().field_71439_g;
        if (player == null) return;
        for (String line : lines) {
            player.func_145747_a(new ChatComponentText("§6[Render] §7" + line));
        }
    }
}
