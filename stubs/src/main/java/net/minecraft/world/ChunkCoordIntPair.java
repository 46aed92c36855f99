// Stand-in for Minecraft 1.7.10: net.minecraft.world.ChunkCoordIntPair (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class ChunkCoordIntPair {
    public final int field_77276_a;
    public final int field_77275_b;

    public ChunkCoordIntPair(int chunkX, int chunkZ) {
        this.field_77276_a = chunkX;
        this.field_77275_b = chunkZ;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkCoordIntPair
                && ((ChunkCoordIntPair) other).field_77276_a == field_77276_a
                && ((ChunkCoordIntPair) other).field_77275_b == field_77275_b;
    }

    @Override
    public int hashCode() {
        return 1664525 * field_77276_a + 1013904223 ^ 1664525 * (field_77275_b ^ -559038737) + 1013904223;
    }
}
