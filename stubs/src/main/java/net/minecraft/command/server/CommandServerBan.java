// Stand-in for Minecraft 1.7.10: net.minecraft.command.server.CommandServerBan (no registry serves it); the console's /ban.
package net.minecraft.command.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.server.MinecraftServer;

/** /ban NAME: puts the player on the ban list (a name the server has not seen yet is taken as it is). */
public class CommandServerBan extends CommandBase {
    @Override
    public String func_71517_b() {
        return "ban";
    }

    @Override
    public int func_82362_a() {
        return 3;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length < 1 || args[0].isEmpty()) throw new WrongUsageException("commands.ban.usage");
        MinecraftServer server = MinecraftServer.func_71276_C();
        GameProfile profile = server.func_152358_ax().func_152655_a(args[0]);
        server.func_71203_ab().func_152608_h().func_152687_a(profile != null ? profile : new GameProfile(null, args[0]));
        func_152373_a(sender, this, "commands.ban.success", args[0]);
    }
}
