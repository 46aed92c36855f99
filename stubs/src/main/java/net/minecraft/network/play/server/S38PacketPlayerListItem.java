// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S38PacketPlayerListItem (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S38PacketPlayerListItem extends Packet {
    private String field_149126_a;

    public S38PacketPlayerListItem(String name, boolean online, int ping) {
        this.field_149126_a = name;
    }

    public String func_149122_c() {
        return field_149126_a;
    }
}
