// Stand-in for Minecraft Forge: net.minecraftforge.common.ForgeChunkManager (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import java.util.Map;

import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import net.minecraft.world.World;

/** Chunk-loading tickets. */
public class ForgeChunkManager {
    private static Map<World, Multimap<String, Ticket>> tickets;
    private static SetMultimap<String, Ticket> playerTickets;

    /** Gives a ticket back. */
    public static void releaseTicket(Ticket ticket) {
    }

    /** A chunk-loading ticket of a mod or a player in a world. */
    public static class Ticket {
        public World world;
        private String player;

        public boolean isPlayerTicket() {
            return player != null;
        }

        public String getPlayerName() {
            return player;
        }
    }
}
