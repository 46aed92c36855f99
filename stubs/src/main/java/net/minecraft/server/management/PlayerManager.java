// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;

public class PlayerManager {
    /** Whether the player watches the chunk; the stand-in tracks no chunks. */
    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        return false;
    }
}
