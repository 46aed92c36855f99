// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.storage.ExtendedBlockStorage (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk.storage;

public class ExtendedBlockStorage {
    public ExtendedBlockStorage(int yBase, boolean hasSky) {
    }
    public void func_150818_a(int x, int y, int z, net.minecraft.block.Block block) {
    }

    public void func_76654_b(int x, int y, int z, int meta) {
    }
}
