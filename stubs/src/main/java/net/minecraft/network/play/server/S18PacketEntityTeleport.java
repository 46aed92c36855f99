// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S18PacketEntityTeleport (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;

public class S18PacketEntityTeleport extends Packet {
    public S18PacketEntityTeleport(Entity entity) {
    }
}
