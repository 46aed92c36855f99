// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.ISoundEventAccessor (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

public interface ISoundEventAccessor<T> {
    default int func_148721_a() {
        return 0;
    }
    T func_148720_g();
}
