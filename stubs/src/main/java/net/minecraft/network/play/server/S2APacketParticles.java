// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S2APacketParticles (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S2APacketParticles extends Packet {
    private String field_149236_a;
    private float field_149234_b;
    private float field_149235_c;
    private float field_149232_d;
    private float field_149233_e;
    private float field_149230_f;
    private float field_149231_g;
    private float field_149237_h;
    private int field_149238_i;

    public S2APacketParticles(String name, float x, float y, float z, float offsetX, float offsetY, float offsetZ,
            float speed, int count) {
        this.field_149236_a = name;
        this.field_149234_b = x;
        this.field_149235_c = y;
        this.field_149232_d = z;
        this.field_149233_e = offsetX;
        this.field_149230_f = offsetY;
        this.field_149231_g = offsetZ;
        this.field_149237_h = speed;
        this.field_149238_i = count;
    }
}
