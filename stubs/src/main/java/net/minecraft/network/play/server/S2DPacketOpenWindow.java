// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S2DPacketOpenWindow (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S2DPacketOpenWindow extends Packet {
    private String field_148908_c;
}
