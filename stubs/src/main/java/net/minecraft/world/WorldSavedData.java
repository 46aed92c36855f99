// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldSavedData (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.nbt.NBTTagCompound;

public abstract class WorldSavedData {
    public WorldSavedData(String name) {
    }

    public void func_76184_a(NBTTagCompound tag) {
    }

    public void func_76187_b(NBTTagCompound tag) {
    }

    public void func_76185_a() {
        func_76186_a(true);
    }

    public void func_76186_a(boolean dirty) {
    }
}
