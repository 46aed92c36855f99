// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.simpleimpl.MessageContext (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.simpleimpl;

public class MessageContext {
}
