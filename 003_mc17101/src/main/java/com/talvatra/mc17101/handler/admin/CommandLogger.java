package com.talvatra.mc17101.handler.admin;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.Locale;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.CommandEvent;

/**
 * Logs every slash command a player executes. CommandEvent fires before
 * a command runs (cancellable, which this handler never does), covering
 * vanilla commands, server-side mods, and admin commands alike.
 *
 * Credential commands (/login, /register, ...) have their arguments
 * masked so passwords never reach the admin log.
 */
public final class CommandLogger {

    public static final CommandLogger INSTANCE = new CommandLogger();

    private CommandLogger() {}

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (!(event.sender instanceof EntityPlayer)) return; // only players are logged
        EntityPlayer player = (EntityPlayer) event.sender;
        if (player.field_70170_p.field_72995_K) return;

        String name = event.command.func_71517_b();
        boolean sensitive = isSensitiveCommand(name);

        StringBuilder cmd = new StringBuilder("/").append(name);
        // Parameters may be null. The line then shows only "/name".
        if (event.parameters != null) {
            for (String parameter : event.parameters) {
                // Each argument is masked on its own, so the argument count stays visible: "/login
                // secret" logs as "/login ***".
                cmd.append(' ').append(sensitive ? "***" : parameter);
            }
        }

        AdminLog.log("CMD", player.func_70005_c_() + " ran: " + cmd
                + " at " + (int) Math.floor(player.field_70165_t)
                + ", " + (int) Math.floor(player.field_70163_u)
                + ", " + (int) Math.floor(player.field_70161_v)
                + " (" + AdminLog.dimName(player.field_71093_bK) + ")");
    }

    /** Commands whose arguments carry credentials. */
    public static boolean isSensitiveCommand(String name) {
        // A command with no name is never treated as sensitive.
        if (name == null) return false;
        // Locale.ROOT keeps the case folding independent of the server's default locale, so
        // "LOGIN" always matches "login".
        String n = name.toLowerCase(Locale.ROOT);
        return n.equals("login") || n.equals("l")
                || n.equals("register") || n.equals("reg")
                || n.equals("auth")
                || n.equals("changepassword") || n.equals("changepass")
                || n.equals("password") || n.equals("passwd");
    }
}
