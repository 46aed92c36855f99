// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.MapData (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import net.minecraft.world.WorldSavedData;

public class MapData extends WorldSavedData {
    public int field_76201_a;
    public int field_76199_b;
    public int field_76200_c;
    public byte field_76197_d;
    public byte[] field_76198_e = new byte[16384];

    public MapData(String name) {
        super(name);
    }
}
