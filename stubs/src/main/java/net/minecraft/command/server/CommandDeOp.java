// Stand-in for Minecraft 1.7.10: net.minecraft.command.server.CommandDeOp (no registry serves it); the console's /deop.
package net.minecraft.command.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.server.MinecraftServer;

/** /deop NAME: the player is no longer an operator. */
public class CommandDeOp extends CommandBase {
    @Override
    public String func_71517_b() {
        return "deop";
    }

    @Override
    public int func_82362_a() {
        return 3;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 1 || args[0].isEmpty()) throw new WrongUsageException("commands.deop.usage");
        ServerConfigurationManager players = MinecraftServer.func_71276_C().func_71203_ab();
        // Builds a profile from the name alone with no id; Minecraft instead looks the name up in
        // the ops list and fails when it is not there.
        GameProfile profile = new GameProfile(null, args[0]);
        if (!players.func_152596_g(profile)) throw new CommandException("commands.deop.failed", args[0]);
        players.func_152610_b(profile);
        func_152373_a(sender, this, "commands.deop.success", args[0]);
    }
}
