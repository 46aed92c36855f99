// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.internal.FMLProxyPacket (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.internal;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Packet;

/** A raw payload on a named channel. */
public class FMLProxyPacket extends Packet {
    private final ByteBuf payload;

    public FMLProxyPacket(ByteBuf payload, String channel) {
        this.payload = payload;
    }

    public ByteBuf payload() {
        return payload;
    }

    /** The client-to-server packet form (here the same object). */
    public Packet toC17Packet() {
        return this;
    }

    /** The server-to-client packet form (here the same object). */
    public Packet toS3FPacket() {
        return this;
    }
}
