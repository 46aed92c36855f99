// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLServerStartingEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

/** Fired while the server starts; the mod registers its commands here. */
public class FMLServerStartingEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds the command to the server's command manager. */
    public void registerServerCommand(ICommand command) {
        ((CommandHandler) server.func_71187_D()).func_71560_a(command);
    }
}
