// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.Chunk (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    public final World field_76637_e;
    public final int field_76635_g;
    public final int field_76647_h;
    public boolean field_76636_d;
    public boolean field_76643_l;
    public boolean field_76646_k;
    public Map field_150816_i = new HashMap();
    public List[] field_76645_j = new List[16];
    private final ExtendedBlockStorage[] storageArrays = new ExtendedBlockStorage[16];
    private final byte[] blockBiomeArray = new byte[256];

    public Chunk(World world, int chunkX, int chunkZ) {
        this.field_76637_e = world;
        this.field_76635_g = chunkX;
        this.field_76647_h = chunkZ;
        for (int i = 0; i < field_76645_j.length; i++) {
            field_76645_j[i] = new ArrayList();
        }
    }

    /** The block at the chunk's column x, z (0..15) and height y: its world's block there. */
    public Block func_150810_a(int x, int y, int z) {
        return field_76637_e.func_147439_a((field_76635_g << 4) + x, y, (field_76647_h << 4) + z);
    }

    public int func_76628_c(int x, int y, int z) {
        return 0;
    }

    public int func_76611_b(int x, int z) {
        return 0;
    }

    /** The base height of the top section that may hold blocks (the stand-in keeps none apart: the top one). */
    public int func_76625_h() {
        return 240;
    }

    public boolean func_76621_g() {
        return true;
    }

    public ExtendedBlockStorage[] func_76587_i() {
        return storageArrays;
    }

    public byte[] func_76605_m() {
        return blockBiomeArray;
    }

    public net.minecraft.world.biome.BiomeGenBase func_76591_a(int x, int z, net.minecraft.world.biome.WorldChunkManager manager) {
        return manager.func_76935_a((field_76635_g << 4) + x, (field_76647_h << 4) + z);
    }

    public void func_76622_b(net.minecraft.entity.Entity entity) {
    }

    public void func_76630_e() {
        this.field_76643_l = true;
    }

    public void func_76590_a() {
    }

    public void func_76603_b() {
    }
}
