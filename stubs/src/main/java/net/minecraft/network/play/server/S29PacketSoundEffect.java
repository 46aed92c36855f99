// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S29PacketSoundEffect (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S29PacketSoundEffect extends Packet {
    public S29PacketSoundEffect(String sound, double x, double y, double z, float volume, float pitch) {
    }
}
