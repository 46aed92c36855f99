// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.client.C12PacketUpdateSign (no registry serves it); only what this mod uses.
package net.minecraft.network.play.client;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class C12PacketUpdateSign extends Packet {
    private int field_149593_a;
    private int field_149591_b;
    private int field_149592_c;
    private String[] field_149590_d;

    public C12PacketUpdateSign() {
    }

    public C12PacketUpdateSign(int x, int y, int z, String[] lines) {
        this.field_149593_a = x;
        this.field_149591_b = y;
        this.field_149592_c = z;
        this.field_149590_d = new String[] {lines[0], lines[1], lines[2], lines[3]};
    }

    @Override
    public void func_148837_a(PacketBuffer buffer) throws IOException {
        field_149593_a = buffer.readInt();
        field_149591_b = buffer.readShort();
        field_149592_c = buffer.readInt();
        field_149590_d = new String[4];
        for (int i = 0; i < 4; i++) field_149590_d[i] = buffer.func_150789_c(15);
    }

    @Override
    public void func_148840_b(PacketBuffer buffer) throws IOException {
        buffer.writeInt(field_149593_a);
        buffer.writeShort(field_149591_b);
        buffer.writeInt(field_149592_c);
        for (int i = 0; i < 4; i++) buffer.func_150785_a(field_149590_d[i]);
    }

    public int func_149588_c() {
        return field_149593_a;
    }

    public int func_149586_d() {
        return field_149591_b;
    }

    public int func_149585_e() {
        return field_149592_c;
    }

    public String[] func_149589_f() {
        return field_149590_d;
    }
}
