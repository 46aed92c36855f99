// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.network.ByteBufUtils (no registry serves it); only what this mod uses.
package cpw.mods.fml.common.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import net.minecraft.item.ItemStack;

/** Helpers to read and write strings and item stacks on a byte buffer. */
public class ByteBufUtils {
    /** Writes a varint length, then the UTF-8 bytes. */
    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeVarInt(to, bytes.length);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int len = readVarInt(from);
        byte[] bytes = new byte[len];
        from.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Plain stand-in: item stacks are not serialised here; writes an empty marker. */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        to.writeShort(-1);
    }

    /** Plain stand-in: reads the marker written by {@link #writeItemStack} and returns null. */
    public static ItemStack readItemStack(ByteBuf from) {
        from.readShort();
        return null;
    }

    private static void writeVarInt(ByteBuf to, int value) {
        while ((value & ~0x7F) != 0) {
            to.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        to.writeByte(value);
    }

    private static int readVarInt(ByteBuf from) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = from.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        return value;
    }
}
