// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.simpleimpl.MessageContext (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.network.NetHandlerPlayServer;

/** Where a message came from: the receiving side and, on the server, the sender's connection. */
public class MessageContext {
    public final Side side;
    private final NetHandlerPlayServer serverHandler;

    public MessageContext(NetHandlerPlayServer serverHandler, Side side) {
        this.serverHandler = serverHandler;
        this.side = side;
    }

    public NetHandlerPlayServer getServerHandler() {
        return serverHandler;
    }
}
