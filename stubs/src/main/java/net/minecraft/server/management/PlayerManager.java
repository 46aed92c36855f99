// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class PlayerManager {
    /** How many chunks around its own a player watches (the server's view distance). */
    private static final int VIEW_DISTANCE = 10;
    private final WorldServer world;

    public PlayerManager(WorldServer world) {
        this.world = world;
    }

    /** Whether the player, in this manager's world, watches the chunk: within the view distance of the player's chunk. */
    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        int x = (int) Math.floor(player.field_70165_t) >> 4;
        int z = (int) Math.floor(player.field_70161_v) >> 4;
        return player.field_70170_p == world && Math.abs(x - chunkX) <= VIEW_DISTANCE && Math.abs(z - chunkZ) <= VIEW_DISTANCE;
    }
}
