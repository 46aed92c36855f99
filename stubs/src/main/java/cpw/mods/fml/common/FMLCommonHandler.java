// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.FMLCommonHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

import java.util.ArrayList;
import java.util.List;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.server.MinecraftServer;

/** FML's central handle: the FML event bus and the side the game runs on. */
public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private final EventBus bus = new EventBus();
    /** The side the game runs on; the start sets it. */
    public Side side = Side.SERVER;
    /** The branding lines of the main menu. */
    public final List<String> brandings = new ArrayList<>();

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** The FML bus (ticks, player login/logout, crafting, ...). */
    public EventBus bus() {
        return bus;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return MinecraftServer.func_71276_C();
    }

    public List<String> getBrandings(boolean includeMc) {
        return brandings;
    }
}
