// Stand-in for Minecraft 1.7.10: net.minecraft.client.network.NetHandlerPlayClient (no registry serves it); only what this mod uses.
package net.minecraft.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S33PacketUpdateSign;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiPlayerInfo;
import net.minecraft.network.Packet;

public class NetHandlerPlayClient {
    private Minecraft field_147299_f;
    private WorldClient field_147300_g;
    private final NetworkManager field_147302_e;

    public NetHandlerPlayClient(Minecraft mc, NetworkManager manager) {
        this.field_147299_f = mc;
        this.field_147302_e = manager;
    }

    public NetworkManager func_147298_b() { return field_147302_e; }
    public void func_147248_a(S33PacketUpdateSign packet) {}
    public List<GuiPlayerInfo> field_147303_b = new ArrayList<GuiPlayerInfo>();
    /**
     * Drops the packet; Minecraft hands it to the network manager for sending.
     */
    public void func_147297_a(Packet packet) {}
}
