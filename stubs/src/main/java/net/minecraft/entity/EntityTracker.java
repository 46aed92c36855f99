// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityTracker (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.Collections;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayer;

/** Tracks nothing: no player is sent any entity. */
public class EntityTracker {
    public void func_151247_a(Entity entity, net.minecraft.network.Packet packet) {
    }

    public void func_151248_b(Entity entity, net.minecraft.network.Packet packet) {
    }

    public Set<EntityPlayer> getTrackingPlayers(Entity entity) {
        return Collections.emptySet();
    }
}
