// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundEventAccessorComposite (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.ResourceLocation;

public class SoundEventAccessorComposite implements ISoundEventAccessor<SoundPoolEntry> {
    private final List<ISoundEventAccessor> field_148736_a = new ArrayList<ISoundEventAccessor>();
    private final ResourceLocation location;
    private final SoundCategory category;

    public SoundEventAccessorComposite(ResourceLocation location, double pitch, double volume, SoundCategory category) {
        this.location = location;
        this.category = category;
    }

    /**
     * Counts entries, whereas the real method sums their weights.
     */
    public int func_148721_a() { return field_148736_a.size(); }
    /**
     * Always null, unlike the real weighted random pick.
     */
    public SoundPoolEntry func_148720_g() { return null; }
    public void func_148727_a(ISoundEventAccessor accessor) { field_148736_a.add(accessor); }
    public ResourceLocation func_148729_c() { return location; }
    public SoundCategory func_148728_d() { return category; }
}
