// Stand-in for Minecraft 1.7.10: net.minecraft.network.PacketBuffer (no registry serves it); only what this mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A byte buffer that reads and writes through the buffer it wraps. */
public class PacketBuffer extends DuplicatedByteBuf {
    public PacketBuffer(ByteBuf wrapped) {
        super(wrapped);
    }
}
