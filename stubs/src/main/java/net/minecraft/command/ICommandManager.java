// Stand-in for Minecraft 1.7.10: net.minecraft.command.ICommandManager (no registry serves it); only what this mod uses.
package net.minecraft.command;

import java.util.List;

public interface ICommandManager {
    int func_71556_a(ICommandSender sender, String line);

    List func_71558_b(ICommandSender sender, String line);
}
