// Stand-in for Minecraft 1.7.10: net.minecraft.world.WorldType (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class WorldType {
    public static final WorldType[] field_77139_a = new WorldType[16];
    public static final WorldType field_77137_b = new WorldType(0, "default");
    public static final WorldType field_77138_c = new WorldType(1, "flat");
    public static final WorldType field_77135_d = new WorldType(2, "largeBiomes");

    public WorldType(int id, String name) {
        field_77139_a[id] = this;
    }
}
