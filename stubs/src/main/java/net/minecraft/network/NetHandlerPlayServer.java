// Stand-in for Minecraft 1.7.10: net.minecraft.network.NetHandlerPlayServer (no registry serves it); only what this mod uses.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C12PacketUpdateSign;
import net.minecraft.server.MinecraftServer;

/** A player's connection on the server; what is sent on it is kept by its NetworkManager. */
public class NetHandlerPlayServer {
    public final NetworkManager field_147371_a;
    private final MinecraftServer field_147367_d;
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager manager, EntityPlayerMP player) {
        this.field_147367_d = server;
        this.field_147371_a = manager;
        this.field_147369_b = player;
        player.field_71135_a = this;
    }

    public void func_147359_a(Packet packet) {
        field_147371_a.func_150725_a(packet);
    }

    public void func_147364_a(double x, double y, double z, float yaw, float pitch) {
        field_147369_b.func_70080_a(x, y, z, yaw, pitch);
    }

    public void func_147343_a(C12PacketUpdateSign packet) {
    }

    /** Disconnects the player: printed, and the player leaves the online list. */
    public void func_147360_c(String reason) {
        System.out.println("[kick " + field_147369_b.func_70005_c_() + "] " + reason);
        field_147367_d.func_71203_ab().func_72367_e(field_147369_b);
    }
}
