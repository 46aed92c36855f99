// Stand-in for Minecraft 1.7.10: net.minecraft.network.Packet (no registry serves it); only what this mod uses.
package net.minecraft.network;

public class Packet {
}
