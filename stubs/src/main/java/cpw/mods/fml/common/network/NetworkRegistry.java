// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.NetworkRegistry (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

/** Records the channels and GUI handlers the mod registers. */
public class NetworkRegistry {
    public static final NetworkRegistry INSTANCE = new NetworkRegistry();

    /** Channels by name, in creation order. */
    public final Map<String, SimpleNetworkWrapper> channels = new LinkedHashMap<>();
    /** GUI handlers as registered: {mod, handler} pairs. */
    public final List<Object[]> guiHandlers = new ArrayList<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        channels.put(name, channel);
        return channel;
    }

    public void registerGuiHandler(Object mod, IGuiHandler handler) {
        guiHandlers.add(new Object[] {mod, handler});
    }

    /** A point in a dimension with a range, for sendToAllAround. */
    public static class TargetPoint {
        public TargetPoint(int dimension, double x, double y, double z, double range) {
        }
    }
}
