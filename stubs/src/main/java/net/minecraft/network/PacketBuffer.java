// Stand-in for Minecraft 1.7.10: net.minecraft.network.PacketBuffer (no registry serves it); only what this mod uses.
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A byte buffer that reads and writes through the buffer it wraps. */
public class PacketBuffer extends DuplicatedByteBuf {
    public PacketBuffer(ByteBuf wrapped) {
        super(wrapped);
    }

    public void func_150787_b(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int func_150792_a() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too long");
        } while ((b & 128) == 128);
        return value;
    }

    /** Writes a string as a VarInt byte length and its UTF-8 bytes. */
    public void func_150785_a(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767) throw new IOException("string too long");
        func_150787_b(bytes.length);
        writeBytes(bytes);
    }

    public String func_150789_c(int maxLength) throws IOException {
        int length = func_150792_a();
        if (length > maxLength * 4) throw new IOException("string too long");
        if (length < 0) throw new IOException("negative string length");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IOException("string too long");
        return text;
    }
}
