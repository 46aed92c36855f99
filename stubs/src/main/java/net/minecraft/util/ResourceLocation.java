// Stand-in for Minecraft 1.7.10: net.minecraft.util.ResourceLocation (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class ResourceLocation {
    private final String field_110626_a;
    private final String field_110625_b;

    public ResourceLocation(String domain, String path) {
        // A null or empty domain is kept; vanilla puts "minecraft".
        this.field_110626_a = domain;
        this.field_110625_b = path;
    }

    /** "domain:path", or "minecraft" as the domain when there is none. */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        // A leading colon gives an empty domain here; vanilla gives "minecraft".
        this.field_110626_a = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.field_110625_b = colon < 0 ? location : location.substring(colon + 1);
    }

    public String func_110623_a() {
        return field_110625_b;
    }

    public String func_110624_b() {
        return field_110626_a;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation && ((ResourceLocation) o).field_110626_a.equals(field_110626_a)
                && ((ResourceLocation) o).field_110625_b.equals(field_110625_b);
    }

    @Override
    public int hashCode() {
        return 31 * field_110626_a.hashCode() + field_110625_b.hashCode();
    }

    @Override
    public String toString() {
        return field_110626_a + ":" + field_110625_b;
    }
}
