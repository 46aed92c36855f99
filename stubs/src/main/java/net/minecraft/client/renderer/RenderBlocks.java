// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.RenderBlocks (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.block.Block;
import net.minecraft.util.IIcon;
import net.minecraft.world.IBlockAccess;

public class RenderBlocks {
    public boolean field_147837_f;
    public IIcon field_147840_d;
    public boolean field_147863_w;
    public int field_147865_v;
    public int field_147867_u;
    public int field_147869_t;
    public int field_147871_s;
    public int field_147873_r;
    public int field_147875_q;

    /**
     * These six face methods draw nothing here; Minecraft's versions send one face of the block to
     * the Tessellator.
     */
    public void func_147768_a(Block block, double x, double y, double z, IIcon icon) {}
    public void func_147806_b(Block block, double x, double y, double z, IIcon icon) {}
    public void func_147761_c(Block block, double x, double y, double z, IIcon icon) {}
    public void func_147734_d(Block block, double x, double y, double z, IIcon icon) {}
    public void func_147798_e(Block block, double x, double y, double z, IIcon icon) {}
    public void func_147764_f(Block block, double x, double y, double z, IIcon icon) {}
    public boolean func_147744_b() { return field_147840_d != null; }
    public void func_147775_a(Block block) {}
    public void func_147782_a(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}
    public boolean func_147784_q(Block block, int x, int y, int z) { return false; }
    /**
     * Null here, where Minecraft returns the block's icon for that side and metadata.
     */
    public IIcon func_147787_a(Block block, int side, int meta) { return null; }
    public IIcon func_147793_a(Block block, IBlockAccess world, int x, int y, int z, int side) { return null; }
    public IBlockAccess field_147845_a;

    public RenderBlocks() {}
    public RenderBlocks(IBlockAccess world) {
        this.field_147845_a = world;
    }
    public static boolean func_147739_a(int renderType) { return false; }
    public void func_147800_a(Block block, int meta, float brightness) {}
}
