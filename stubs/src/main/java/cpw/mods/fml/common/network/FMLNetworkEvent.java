// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.FMLNetworkEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import java.util.Set;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.relauncher.Side;

/** Connection events on the FML bus. */
public class FMLNetworkEvent<T> extends Event {
    public FMLNetworkEvent() {
    }

    public static class ClientConnectedToServerEvent extends FMLNetworkEvent<Object> {
        public ClientConnectedToServerEvent() {
        }
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent<Object> {
    }

    /** A peer registered or unregistered custom channels. */
    public static class CustomPacketRegistrationEvent<H> extends FMLNetworkEvent<H> {
        public final String operation;
        public final Set<String> registrations;
        public final Side side;

        public CustomPacketRegistrationEvent(String operation, Set<String> registrations, Side side) {
            this.operation = operation;
            this.registrations = registrations;
            this.side = side;
        }
    }
}
