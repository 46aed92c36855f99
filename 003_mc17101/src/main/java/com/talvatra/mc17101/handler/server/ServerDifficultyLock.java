package com.talvatra.mc17101.handler.server;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.command.CommandDifficulty;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.event.CommandEvent;

/**
 * Prevents the {@code /difficulty} command from changing difficulty when
 * running on a dedicated server.
 *
 * <p>Single-player / LAN worlds (not running on a dedicated server) are exempt.
 */
public final class ServerDifficultyLock {

    /**
     * The constructor is private, so this single instance is the one to register on the event bus.
     */
    public static final ServerDifficultyLock INSTANCE = new ServerDifficultyLock();

    private ServerDifficultyLock() {}

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (!(event.command instanceof CommandDifficulty)) return;

        net.minecraft.server.MinecraftServer server = net.minecraft.server.MinecraftServer.func_71276_C();
        // With no server, or on an integrated (single-player/LAN) server, the command runs
        // normally.
        if (server == null || !server.func_71262_S()) return;

        // Cancelling stops the command from running. The sender gets a red translated notice
        // instead.
        event.setCanceled(true);
        ChatComponentTranslation line = new ChatComponentTranslation("btb.difficulty.configOnly");
        line.func_150256_b().func_150238_a(EnumChatFormatting.RED);
        event.sender.func_145747_a(line);
    }
}
