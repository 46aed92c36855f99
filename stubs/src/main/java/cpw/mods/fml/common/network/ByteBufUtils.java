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

    /** Writes the item id (-1 for none), the count, the damage, then the tag compressed with its length (-1 for none). */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        if (stack == null) {
            to.writeShort(-1);
            return;
        }
        to.writeShort(net.minecraft.item.Item.func_150891_b(stack.func_77973_b()));
        to.writeByte(stack.field_77994_a);
        to.writeShort(stack.func_77960_j());
        if (stack.func_77978_p() == null) {
            to.writeShort(-1);
            return;
        }
        try {
            byte[] tag = net.minecraft.nbt.CompressedStreamTools.func_74798_a(stack.func_77978_p());
            to.writeShort(tag.length);
            to.writeBytes(tag);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a stack written by {@link #writeItemStack}; null for none. */
    public static ItemStack readItemStack(ByteBuf from) {
        int id = from.readShort();
        if (id < 0) return null;
        ItemStack stack = new ItemStack(net.minecraft.item.Item.func_150899_d(id), from.readByte(), from.readShort());
        int length = from.readShort();
        if (length >= 0) {
            byte[] tag = new byte[length];
            from.readBytes(tag);
            try {
                stack.func_77982_d(net.minecraft.nbt.CompressedStreamTools.func_152457_a(tag, null));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return stack;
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
