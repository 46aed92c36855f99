// Stand-in for Minecraft 1.7.10: net.minecraft.server.MinecraftServer (no registry serves it); only what this mod uses.
package net.minecraft.server;

import net.minecraft.command.ICommandSender;

public class MinecraftServer implements ICommandSender {
}
