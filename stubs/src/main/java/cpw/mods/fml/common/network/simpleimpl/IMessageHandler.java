// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.simpleimpl.IMessageHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.simpleimpl;

/** Handles a received message, optionally answering with a reply. */
public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
