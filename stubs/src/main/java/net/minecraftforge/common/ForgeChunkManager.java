// Stand-in for Minecraft Forge: net.minecraftforge.common.ForgeChunkManager (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

public class ForgeChunkManager {
    public static class Ticket {
    }

}
