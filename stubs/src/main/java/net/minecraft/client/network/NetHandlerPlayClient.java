// Stand-in for Minecraft 1.7.10: net.minecraft.client.network.NetHandlerPlayClient (no registry serves it); only what this mod uses.
package net.minecraft.client.network;

public class NetHandlerPlayClient {
}
