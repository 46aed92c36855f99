/*
 * Stores a scarecrow's hat colour, saves it to NBT and sends it to clients in the description
 * packet. On the server it lists its position with Scarecrows while valid and takes it off again
 * when invalidated or when its chunk unloads. On the client it widens the render box and render
 * distance for a model larger than one block.
 */
package com.talvatra.mc17101.tileentity;

import com.talvatra.mc17101.handler.gameplay.Scarecrows;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraftforge.common.util.Constants;

public class TileEntityScarecrow extends TileEntity {

    /** NBT key of the hat colour; left out when no colour is set (-1). */
    private static final String TAG_HAT_COLOR = "HatColor";

    /**
     * -1 means no hat colour. setHatColor(-5) comes back from NBT as -1, because any negative
     * value is left out when saving and a missing key loads as -1.
     */
    private int hatColor = -1;

    @Override
    public boolean canUpdate() {
        return false;
    }

    public int hatColor() {
        return hatColor;
    }

    public void setHatColor(int color) {
        this.hatColor = color;
        // Marks the tile entity dirty and resends the block, so the description packet carries the
        // new colour to clients.
        func_70296_d();
        if (field_145850_b != null) {
            field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        hatColor = tag.func_150297_b(TAG_HAT_COLOR, Constants.NBT.TAG_INT) ? tag.func_74762_e(TAG_HAT_COLOR) : -1;
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        if (hatColor >= 0) {
            tag.func_74768_a(TAG_HAT_COLOR, hatColor);
        }
    }

    @Override
    public Packet func_145844_m() {
        NBTTagCompound tag = new NBTTagCompound();
        func_145841_b(tag);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 1, tag);
    }

    @Override
    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
    }

    @Override
    public void func_145829_t() {
        super.func_145829_t();
        // Only the server world registers, using the same check as unlist, so client copies never
        // touch the Scarecrows list.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            Scarecrows.add(field_145850_b, field_145851_c, field_145848_d, field_145849_e);
        }
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        unlist();
    }

    @Override
    public void onChunkUnload() {
        super.onChunkUnload();
        unlist();
    }

    private void unlist() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            Scarecrows.remove(field_145850_b, field_145851_c, field_145848_d, field_145849_e);
        }
    }

    @SideOnly(Side.CLIENT)
    @Override
    public AxisAlignedBB getRenderBoundingBox() {
        // The model reaches beyond its block, so the render box is widened to keep it from being
        // culled early.
        return AxisAlignedBB.func_72330_a(
            field_145851_c - 1,
            field_145848_d,
            field_145849_e - 1,
            field_145851_c + 2,
            field_145848_d + 4,
            field_145849_e + 2);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public double func_145833_n() {
        // 16384 is 128 squared, so the model stays drawn up to 128 blocks away.
        return 16384.0;
    }
}
