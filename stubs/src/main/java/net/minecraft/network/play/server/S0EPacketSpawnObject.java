// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S0EPacketSpawnObject (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S0EPacketSpawnObject extends Packet {
    private int field_149018_a;
    private int field_149019_j;
    private int field_149020_k;

    public int func_149001_c() {
        return field_149018_a;
    }

    public int func_148993_l() {
        return field_149019_j;
    }

    public int func_149009_m() {
        return field_149020_k;
    }
}
