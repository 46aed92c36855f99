// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.ResourcePackRepository (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourcePackRepository {
    public static class Entry {
        private IResourcePack field_148320_d;

        public IResourcePack func_110514_c() { return field_148320_d; }
        public String func_110515_d() { return field_148320_d == null ? "" : field_148320_d.func_130077_b(); }
    }

    private List<ResourcePackRepository.Entry> active = new ArrayList<ResourcePackRepository.Entry>();

    /**
     * Always a fresh empty list, and the rescan below does nothing; Minecraft lists and rescans
     * the packs in its folder.
     */
    public List<ResourcePackRepository.Entry> func_110609_b() { return new ArrayList<ResourcePackRepository.Entry>(); }
    public void func_110611_a() {}
    public File func_110612_e() { return new File("resourcepacks"); }
    public List<ResourcePackRepository.Entry> func_110613_c() { return active; }
    public void func_148527_a(List<ResourcePackRepository.Entry> entries) { active = new ArrayList<ResourcePackRepository.Entry>(entries); }
    public IResourcePack func_148530_e() { return null; }
}
