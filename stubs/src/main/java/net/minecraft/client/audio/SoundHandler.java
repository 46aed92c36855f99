// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.SoundHandler (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class SoundHandler implements IResourceManagerReloadListener {
    /**
     * No-ops here; func_147692_c always reports not playing, unlike the real handler.
     */
    public void func_147682_a(ISound sound) {}
    public boolean func_147692_c(ISound sound) { return false; }
    public void func_147683_b(ISound sound) {}
    public void func_147690_c() {}
    public void func_110549_a(IResourceManager manager) {}
    private final SoundRegistry field_147697_e = new SoundRegistry();

    public SoundEventAccessorComposite func_147680_a(ResourceLocation location) {
        return (SoundEventAccessorComposite) field_147697_e.func_82594_a(location);
    }
    private final SoundManager field_147694_f = new SoundManager();
}
