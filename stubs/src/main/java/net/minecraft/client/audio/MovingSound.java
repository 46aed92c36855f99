// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MovingSound (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

public class MovingSound implements ITickableSound {
}
