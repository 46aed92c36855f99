// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.internal.FMLProxyPacket (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network.internal;

import net.minecraft.network.Packet;

public class FMLProxyPacket extends Packet {
}
