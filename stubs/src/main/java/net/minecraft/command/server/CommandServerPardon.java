// Stand-in for Minecraft 1.7.10: net.minecraft.command.server.CommandServerPardon (no registry serves it); the console's /pardon.
package net.minecraft.command.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.UserListBans;

/** /pardon NAME: takes the player off the ban list. */
public class CommandServerPardon extends CommandBase {
    @Override
    public String func_71517_b() {
        return "pardon";
    }

    @Override
    public int func_82362_a() {
        return 3;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 1 || args[0].isEmpty()) throw new WrongUsageException("commands.unban.usage");
        UserListBans bans = MinecraftServer.func_71276_C().func_71203_ab().func_152608_h();
        // The name is looked up in the ban list here; Minecraft looks it up in the server's
        // profile cache and fails when the cache does not know it.
        GameProfile profile = bans.func_152703_a(args[0]);
        if (profile == null) throw new CommandException("commands.unban.failed", args[0]);
        bans.func_152684_c(profile);
        func_152373_a(sender, this, "commands.unban.success", args[0]);
    }
}
