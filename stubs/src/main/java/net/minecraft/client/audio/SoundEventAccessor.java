// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundEventAccessor (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

public class SoundEventAccessor implements ISoundEventAccessor<SoundPoolEntry> {
    private final SoundPoolEntry entry;

    public SoundEventAccessor(SoundPoolEntry entry, int weight) {
        this.entry = entry;
    }

    public SoundPoolEntry func_148720_g() { return entry; }
}
