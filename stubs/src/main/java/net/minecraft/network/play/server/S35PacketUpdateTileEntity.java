// Stand-in for Minecraft 1.7.10: net.minecraft.network.play.server.S35PacketUpdateTileEntity (no registry serves it); only what this mod uses.
package net.minecraft.network.play.server;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.Packet;

public class S35PacketUpdateTileEntity extends Packet {
    private NBTTagCompound field_148859_e;

    public S35PacketUpdateTileEntity(int x, int y, int z, int action, NBTTagCompound tag) {
        this.field_148859_e = tag;
    }

    public NBTTagCompound func_148857_g() {
        return field_148859_e;
    }
}
