// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class PlayerManager {
    private final WorldServer field_72701_a;

    public PlayerManager(WorldServer world) {
        this.field_72701_a = world;
    }

    /** Whether the player watches the chunk: one in the world within the view distance (10 chunks) of it. */
    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        return player.field_70170_p == field_72701_a
                && Math.abs(((int) Math.floor(player.field_70165_t) >> 4) - chunkX) <= 10
                && Math.abs(((int) Math.floor(player.field_70161_v) >> 4) - chunkZ) <= 10;
    }
}
