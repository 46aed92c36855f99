// Stand-in for Minecraft 1.7.10: net.minecraft.world.chunk.Chunk (no registry serves it); only what this mod uses.
package net.minecraft.world.chunk;

public class Chunk {
}
