// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.ITickableSound (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

public interface ITickableSound extends ISound {
    boolean func_147667_k();
    void func_73660_a();
}
