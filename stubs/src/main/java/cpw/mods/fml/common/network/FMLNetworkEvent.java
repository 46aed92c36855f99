// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.FMLNetworkEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import java.util.Set;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.relauncher.Side;

/** Connection events on the FML bus. */
public class FMLNetworkEvent<T> extends Event {
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent<Object> {
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent<Object> {
    }

    /** A peer registered or unregistered custom channels. */
    public static class CustomPacketRegistrationEvent<H> extends FMLNetworkEvent<H> {
        public String operation;
        public Set<String> registrations;
        public Side side;
    }
}
