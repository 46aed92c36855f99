// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.event.FMLServerAboutToStartEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.event;

import net.minecraft.server.MinecraftServer;

/** Fired before the server starts. */
public class FMLServerAboutToStartEvent {
    private final MinecraftServer server;

    public FMLServerAboutToStartEvent(MinecraftServer server) {
        this.server = server;
    }
}
