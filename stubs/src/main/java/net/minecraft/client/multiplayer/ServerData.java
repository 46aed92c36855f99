// Stand-in for Minecraft 1.7.10: net.minecraft.client.multiplayer.ServerData (no registry serves it); only what this mod uses.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String field_78847_a;
    public String field_78845_b;

    public ServerData(String name, String address) {
        this.field_78847_a = name;
        this.field_78845_b = address;
    }
}
