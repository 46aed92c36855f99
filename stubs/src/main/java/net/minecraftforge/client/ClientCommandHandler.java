// Stand-in for Minecraft Forge: net.minecraftforge.client.ClientCommandHandler (no registry serves it); only what this mod uses.
package net.minecraftforge.client;

import net.minecraft.command.CommandHandler;

public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
}
