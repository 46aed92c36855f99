// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.client.C16PacketClientStatus (no registry serves it); only what this mod uses.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;

public class C16PacketClientStatus extends Packet {
    public static enum EnumState {
        PERFORM_RESPAWN, REQUEST_STATS, OPEN_INVENTORY_ACHIEVEMENT;
    }

    public C16PacketClientStatus(EnumState state) {
    }
}
