// Stand-in for Minecraft 1.7.10: net.minecraft.nbt.NBTTagList (no registry serves it); only what this mod uses.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. */
public class NBTTagList extends NBTBase {
    final List<NBTBase> tags = new ArrayList<>();

    public NBTTagList() {
    }

    @Override
    public byte func_74732_a() {
        return 9;
    }

    @Override
    public NBTBase func_74737_b() {
        NBTTagList copy = new NBTTagList();
        for (NBTBase tag : tags) copy.tags.add(tag.func_74737_b());
        return copy;
    }

    /** The type id of the elements (0 when empty). */
    public int func_150303_d() {
        return tags.isEmpty() ? 0 : tags.get(0).func_74732_a();
    }

    public void func_74742_a(NBTBase tag) {
        // Any tag is added here, unlike Minecraft, which prints a warning and skips a tag whose
        // type differs from the list's type.
        tags.add(tag);
    }

    public void func_150304_a(int index, NBTBase tag) {
        if (index >= 0 && index < tags.size()) tags.set(index, tag);
    }

    public NBTBase func_74744_a(int index) {
        return tags.remove(index);
    }

    public int func_74745_c() {
        return tags.size();
    }

    public NBTTagCompound func_150305_b(int index) {
        if (index >= 0 && index < tags.size() && tags.get(index) instanceof NBTTagCompound) {
            return (NBTTagCompound) tags.get(index);
        }
        return new NBTTagCompound();
    }

    public String func_150307_f(int index) {
        if (index >= 0 && index < tags.size() && tags.get(index) instanceof NBTTagString) {
            return ((NBTTagString) tags.get(index)).func_150285_a_();
        }
        return "";
    }

    public double func_150309_d(int index) {
        if (index >= 0 && index < tags.size() && tags.get(index) instanceof NBTTagDouble) {
            return ((NBTTagDouble) tags.get(index)).func_150286_g();
        }
        return 0.0D;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagList && ((NBTTagList) o).tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
