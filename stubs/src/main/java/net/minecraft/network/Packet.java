// Stand-in for Minecraft 1.7.10: net.minecraft.network.Packet (no registry serves it); only what this mod uses.
package net.minecraft.network;

import java.io.IOException;

/** A packet; the stand-in sends none, so reading and writing do nothing unless a packet says otherwise. */
public abstract class Packet {
    public void func_148837_a(PacketBuffer buffer) throws IOException {
    }

    public void func_148840_b(PacketBuffer buffer) throws IOException {
    }
}
