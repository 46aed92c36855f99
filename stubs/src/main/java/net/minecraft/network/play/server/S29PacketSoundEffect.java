// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S29PacketSoundEffect (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S29PacketSoundEffect extends Packet {
    private String field_149219_a;
    private int field_149217_b;
    private int field_149218_c = Integer.MAX_VALUE;
    private int field_149215_d;
    private float field_149216_e;
    private int field_149214_f;

    public S29PacketSoundEffect(String sound, double x, double y, double z, float volume, float pitch) {
        this.field_149219_a = sound;
        this.field_149217_b = (int) (x * 8.0D);
        this.field_149218_c = (int) (y * 8.0D);
        this.field_149215_d = (int) (z * 8.0D);
        this.field_149216_e = volume;
        this.field_149214_f = (int) (pitch * 63.0F);
    }
}
