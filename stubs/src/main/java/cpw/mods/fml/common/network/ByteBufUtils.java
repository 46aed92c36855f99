// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.ByteBufUtils (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

public class ByteBufUtils {
}
