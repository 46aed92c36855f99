// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.simpleimpl.IMessage (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;

/** A message of a {@link SimpleNetworkWrapper} channel. */
public interface IMessage {
    void fromBytes(ByteBuf buf);

    void toBytes(ByteBuf buf);
}
