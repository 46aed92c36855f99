// Stand-in for Minecraft 1.7.10: net.minecraft.command.CommandTime (no registry serves it); the console's /time.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;

/** /time set N and /time add N: sets or moves the time of day of every world. */
public class CommandTime extends CommandBase {
    @Override
    public String func_71517_b() {
        return "time";
    }

    @Override
    public int func_82362_a() {
        return 2;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "commands.time.usage";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 2 || !("set".equals(args[0]) || "add".equals(args[0]))) {
            throw new WrongUsageException("commands.time.usage");
        }
        boolean add = "add".equals(args[0]);
        int value = func_71532_a(sender, args[1], 0, Integer.MAX_VALUE);
        for (WorldServer world : MinecraftServer.func_71276_C().field_71305_c) {
            world.func_72877_b(add ? world.func_72820_D() + value : value);
        }
        func_152373_a(sender, this, add ? "commands.time.added" : "commands.time.set", value);
    }
}
