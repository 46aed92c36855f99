// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.ISaveFormat (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

public interface ISaveFormat {
    void func_75800_d();

    boolean func_75802_e(String folder);
}
