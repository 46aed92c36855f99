// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S2APacketParticles (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S2APacketParticles extends Packet {
    public S2APacketParticles(String name, float x, float y, float z, float offsetX, float offsetY, float offsetZ,
            float speed, int count) {
    }
}
