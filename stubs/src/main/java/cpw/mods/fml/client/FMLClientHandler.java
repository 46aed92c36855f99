// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.FMLClientHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.client;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.ServerData;

public class FMLClientHandler {
    private static final FMLClientHandler INSTANCE = new FMLClientHandler();

    public static FMLClientHandler instance() { return INSTANCE; }

    public void setupServerList() {}
    public void connectToServer(GuiScreen guiMultiplayer, ServerData serverEntry) {}
}
