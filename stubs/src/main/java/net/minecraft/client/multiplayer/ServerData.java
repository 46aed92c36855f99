// Stand-in for Minecraft 1.7.10: net.minecraft.client.multiplayer.ServerData (no registry serves it); only what this mod uses.
package net.minecraft.client.multiplayer;

public class ServerData {
    public ServerData(String name, String address) {
    }
}
