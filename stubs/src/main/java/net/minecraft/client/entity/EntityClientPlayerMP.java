// Stand-in for Minecraft 1.7.10: net.minecraft.client.entity.EntityClientPlayerMP (no registry serves it); only what this mod uses.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.stats.StatFileWriter;
import net.minecraft.world.World;

public class EntityClientPlayerMP extends EntityPlayerSP {
    public final NetHandlerPlayClient field_71174_a;

    public EntityClientPlayerMP(World world, GameProfile profile, StatFileWriter stats, NetHandlerPlayClient handler) {
        super(world, profile, stats);
        this.field_71174_a = handler;
    }

    /** Sends a chat line or command to the server; the stand-in has no connection and drops it. */
    public void func_71165_d(String message) {}
}
