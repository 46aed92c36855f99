// Stand-in for Minecraft Forge: net.minecraftforge.event.world.ChunkEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

public class ChunkEvent extends WorldEvent {
    public static class Load extends ChunkEvent {
    }

    public static class Unload extends ChunkEvent {
    }

}
