// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntity (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

public class TileEntity {
    protected World field_145850_b;
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    protected boolean field_145846_f;
    public int field_145847_g = -1;
    public Block field_145854_h;

    public TileEntity() {
    }

    public static TileEntity func_145827_c(NBTTagCompound tag) {
        // Always null here; the game builds the tile entity named by the tag's id and loads it.
        return null;
    }

    public World func_145831_w() {
        return field_145850_b;
    }

    public void func_145834_a(World world) {
        this.field_145850_b = world;
    }

    public boolean func_145830_o() {
        return field_145850_b != null;
    }

    public void func_145839_a(NBTTagCompound tag) {
    }

    public void func_145841_b(NBTTagCompound tag) {
    }

    public void func_145845_h() {
    }

    public int func_145832_p() {
        return field_145847_g;
    }

    public Block func_145838_q() {
        return field_145854_h;
    }

    /**
     * Does nothing here; the game rereads the metadata and marks the chunk changed.
     */
    public void func_70296_d() {
    }

    public double func_145833_n() {
        return 4096.0D;
    }

    public Packet func_145844_m() {
        return null;
    }

    public boolean func_145837_r() {
        return field_145846_f;
    }

    public void func_145843_s() {
        this.field_145846_f = true;
    }

    public void func_145829_t() {
        this.field_145846_f = false;
    }

    public boolean func_145842_c(int id, int value) {
        return false;
    }

    public boolean canUpdate() {
        return true;
    }

    public void onChunkUnload() {
    }

    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {
    }

    public AxisAlignedBB getRenderBoundingBox() {
        return null;
    }
}
