// Stand-in for Minecraft Forge: net.minecraftforge.event.world.ChunkEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.world;

import net.minecraft.world.chunk.Chunk;

/** An event about a chunk of a world. */
public class ChunkEvent extends WorldEvent {
    private final Chunk chunk;

    public ChunkEvent(Chunk chunk) {
        super(chunk.field_76637_e);
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    /** Fired when a chunk is loaded. */
    public static class Load extends ChunkEvent {
        public Load(Chunk chunk) {
            super(chunk);
        }
    }

    /** Fired when a chunk is unloaded. */
    public static class Unload extends ChunkEvent {
        public Unload(Chunk chunk) {
            super(chunk);
        }
    }
}
