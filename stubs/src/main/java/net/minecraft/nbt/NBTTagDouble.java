// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTTagDouble (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTBase {
    private final double value;

    public NBTTagDouble(double value) {
        this.value = value;
    }

    public double func_150286_g() {
        return value;
    }

    @Override
    public byte func_74732_a() {
        return 6;
    }

    @Override
    public NBTBase func_74737_b() {
        return new NBTTagDouble(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagDouble && ((NBTTagDouble) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
