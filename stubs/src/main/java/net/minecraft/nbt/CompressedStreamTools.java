// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.CompressedStreamTools (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes compounds in the binary NBT layout (named root compound, gzip for the "compressed" forms). */
public class CompressedStreamTools {
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        try {
            return func_74794_a(data);
        } finally {
            data.close();
        }
    }

    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out));
        try {
            func_74800_a(tag, data);
        } finally {
            data.close();
        }
    }

    /** The compressed compound in the file; the stand-ins keep their saves (player data, world data) this way. */
    public static NBTTagCompound readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return func_74796_a(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the compound compressed to the file, making its folder first. */
    public static void writeFile(NBTTagCompound tag, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            func_74799_a(tag, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] func_74798_a(NBTTagCompound tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        func_74799_a(tag, bytes);
        return bytes.toByteArray();
    }

    /**
     * The tracker is ignored here, so no size limit is enforced, unlike Minecraft, which throws
     * once the read bytes pass the tracker's limit.
     */
    public static NBTTagCompound func_152457_a(byte[] bytes, NBTSizeTracker tracker) throws IOException {
        return func_74796_a(new ByteArrayInputStream(bytes));
    }

    public static NBTTagCompound func_74794_a(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (NBTTagCompound) read(type, in, 0);
    }

    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        write(tag, out);
    }

    private static void write(Object value, DataOutput out) throws IOException {
        if (value instanceof NBTTagCompound) {
            for (Map.Entry<String, Object> e : ((NBTTagCompound) value).values.entrySet()) {
                out.writeByte(NBTBase.idOf(e.getValue()));
                out.writeUTF(e.getKey());
                write(e.getValue(), out);
            }
            out.writeByte(0);
        } else if (value instanceof NBTTagList) {
            NBTTagList list = (NBTTagList) value;
            out.writeByte(list.func_150303_d());
            out.writeInt(list.tags.size());
            for (NBTBase tag : list.tags) write(tag, out);
        } else if (value instanceof NBTTagString) {
            out.writeUTF(((NBTTagString) value).func_150285_a_());
        } else if (value instanceof NBTTagDouble) {
            out.writeDouble(((NBTTagDouble) value).func_150286_g());
        } else if (value instanceof Byte) {
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeShort((Short) value);
        } else if (value instanceof Integer) {
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeDouble((Double) value);
        } else if (value instanceof byte[]) {
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof String) {
            out.writeUTF((String) value);
        } else if (value instanceof int[]) {
            out.writeInt(((int[]) value).length);
            for (int i : (int[]) value) out.writeInt(i);
        }
    }

    private static Object read(byte type, DataInput in, int depth) throws IOException {
        // Too deep a tree fails with an IOException here, whereas Minecraft throws a
        // RuntimeException at the same depth of 512.
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case 8: return in.readUTF();
            case 9: {
                byte elementType = in.readByte();
                int n = in.readInt();
                NBTTagList list = new NBTTagList();
                for (int i = 0; i < n; i++) {
                    Object element = read(elementType, in, depth + 1);
                    // List elements read as plain numbers (byte, int, long and the like) or arrays
                    // are dropped here, unlike Minecraft, which keeps a list of any tag type.
                    if (element instanceof NBTBase) list.tags.add((NBTBase) element);
                    else if (element instanceof String) list.tags.add(new NBTTagString((String) element));
                    else if (element instanceof Double) list.tags.add(new NBTTagDouble((Double) element));
                }
                return list;
            }
            case 10: {
                NBTTagCompound tag = new NBTTagCompound();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    tag.values.put(key, read(t, in, depth + 1));
                }
                return tag;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
