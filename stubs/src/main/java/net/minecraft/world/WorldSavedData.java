// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldSavedData (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.nbt.NBTTagCompound;

/** Saved data of a world, under its name; marked dirty when changed, so the storage writes it at the next save. */
public abstract class WorldSavedData {
    public final String field_76190_i;
    private boolean dirty;

    public WorldSavedData(String name) {
        this.field_76190_i = name;
    }

    public void func_76184_a(NBTTagCompound tag) {
    }

    public void func_76187_b(NBTTagCompound tag) {
    }

    public void func_76185_a() {
        func_76186_a(true);
    }

    public void func_76186_a(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean func_76188_b() {
        return dirty;
    }
}
