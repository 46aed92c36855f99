// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundPoolEntry (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class SoundPoolEntry {
    private final ResourceLocation location;
    private double pitch;
    private double volume;
    /**
     * Stored but unread here; the real class exposes it through a getter.
     */
    private final boolean streaming;

    public SoundPoolEntry(ResourceLocation location, double pitch, double volume, boolean streaming) {
        this.location = location;
        this.pitch = pitch;
        this.volume = volume;
        this.streaming = streaming;
    }

    public SoundPoolEntry(SoundPoolEntry other) {
        this(other.location, other.pitch, other.volume, other.streaming);
    }

    public ResourceLocation func_148652_a() { return location; }
    public double func_148650_b() { return pitch; }
    public double func_148649_c() { return volume; }
}
