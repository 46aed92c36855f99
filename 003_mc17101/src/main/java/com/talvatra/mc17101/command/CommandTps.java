/*
 * Reports the server's tick rate by averaging the recorded per-tick durations in nanoseconds,
 * converting the mean to milliseconds, turning it into ticks per second capped at 20, and printing
 * both values in a color picked by threshold.
 */
package com.talvatra.mc17101.command;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * {@code /tps} - reports the server's mean tick rate, computed from the server's recorded
 * tick times ({@code MinecraftServer#field_71311_j}). Available to everyone (level 0).
 */
public final class CommandTps extends CommandBaseFix {

    private static final double TPS_GREEN_THRESHOLD = 18.0;

    private static final double TPS_YELLOW_THRESHOLD = 15.0;

    private static final double TPS_CAP = 20.0;

    private static final double NS_PER_MS = 1_000_000.0;

    private static final double MS_PER_SEC = 1000.0;

    @Override
    public String func_71517_b() {
        return "tps";
    }

    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/tps";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args) {
        final MinecraftServer server = MinecraftServer.func_71276_C();
        final double meanTickTime = mean(server.field_71311_j) / NS_PER_MS;
        // 1000 divided by the mean milliseconds gives ticks per second: a 40 ms mean gives 25,
        // which is capped to 20, and a 60 ms mean gives about 16.7.
        final double tps = Math.min(TPS_CAP, MS_PER_SEC / meanTickTime);
        // Green at 18 or more, yellow from 15 up to 18, red below 15.
        final String color = tps >= TPS_GREEN_THRESHOLD ? "§a" : (tps >= TPS_YELLOW_THRESHOLD ? "§e" : "§c");
        sender.func_145747_a(new ChatComponentText("§6[TPS] " + color
            + String.format("%.1f TPS", tps) + " §7(" + String.format("%.1f", meanTickTime) + "ms per tick)"));
    }

    private static double mean(final long[] values) {
        // Sums into a long and divides as a double, so the average keeps any fractional part.
        long sum = 0L;
        for (final long v : values) {
            sum += v;
        }
        return (double) sum / values.length;
    }
}
