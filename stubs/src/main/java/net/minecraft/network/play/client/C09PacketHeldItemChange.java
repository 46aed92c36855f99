// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.client.C09PacketHeldItemChange (no registry serves it); only what this mod uses.
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;

public class C09PacketHeldItemChange extends Packet {
    public C09PacketHeldItemChange(int slot) {
    }
}
