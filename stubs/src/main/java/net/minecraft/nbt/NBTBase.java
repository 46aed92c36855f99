// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTBase (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

/** A tag of the stand-in NBT tree; compounds keep plain Java values, lists keep tags. */
public abstract class NBTBase {
    public abstract byte func_74732_a();

    public abstract NBTBase func_74737_b();

    /** The NBT type id of a value kept in a compound. */
    static byte idOf(Object value) {
        if (value instanceof NBTBase) return ((NBTBase) value).func_74732_a();
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof int[]) return 11;
        return 0;
    }

    /** A copy of a value kept in a compound. */
    static Object copyOf(Object value) {
        if (value instanceof NBTBase) return ((NBTBase) value).func_74737_b();
        if (value instanceof byte[]) return ((byte[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        return value;
    }
}
