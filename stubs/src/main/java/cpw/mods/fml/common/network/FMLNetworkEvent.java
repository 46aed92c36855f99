// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.FMLNetworkEvent (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.Event;

public class FMLNetworkEvent extends Event {
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
    }

    public static class CustomPacketRegistrationEvent extends FMLNetworkEvent {
    }

}
