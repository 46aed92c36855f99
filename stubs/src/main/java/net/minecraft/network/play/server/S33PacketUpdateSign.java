// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S33PacketUpdateSign (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class S33PacketUpdateSign extends Packet {
    private int field_149352_a;
    private int field_149350_b;
    private int field_149351_c;
    private String[] field_149349_d;

    public S33PacketUpdateSign() {
    }

    public S33PacketUpdateSign(int x, int y, int z, String[] lines) {
        this.field_149352_a = x;
        this.field_149350_b = y;
        this.field_149351_c = z;
        this.field_149349_d = new String[] {lines[0], lines[1], lines[2], lines[3]};
    }

    @Override
    public void func_148837_a(PacketBuffer buffer) throws IOException {
        field_149352_a = buffer.readInt();
        field_149350_b = buffer.readShort();
        field_149351_c = buffer.readInt();
        field_149349_d = new String[4];
        for (int i = 0; i < 4; i++) field_149349_d[i] = buffer.func_150789_c(15);
    }

    @Override
    public void func_148840_b(PacketBuffer buffer) throws IOException {
        buffer.writeInt(field_149352_a);
        buffer.writeShort(field_149350_b);
        buffer.writeInt(field_149351_c);
        for (int i = 0; i < 4; i++) buffer.func_150785_a(field_149349_d[i]);
    }

    public int func_149346_c() {
        return field_149352_a;
    }

    public int func_149345_d() {
        return field_149350_b;
    }

    public int func_149344_e() {
        return field_149351_c;
    }

    public String[] func_149347_f() {
        return field_149349_d;
    }
}
