// Stand-in for Minecraft 1.7.10: net.minecraft.world.EnumSkyBlock (no registry serves it); only what this mod uses.
package net.minecraft.world;

public enum EnumSkyBlock {
    Sky(15),
    Block(0);

    public final int field_77198_c;

    EnumSkyBlock(int defaultLight) {
        this.field_77198_c = defaultLight;
    }
}
