// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTTagString (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
    private final String value;

    public NBTTagString(String value) {
        // Null becomes the empty string here, whereas Minecraft's constructor throws
        // IllegalArgumentException on null.
        this.value = value == null ? "" : value;
    }

    public String func_150285_a_() {
        return value;
    }

    @Override
    public byte func_74732_a() {
        return 8;
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagString(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagString && ((NBTTagString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "\"" + value + "\"";
    }
}
