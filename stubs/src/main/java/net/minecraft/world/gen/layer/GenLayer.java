// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.layer.GenLayer (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.layer;

public class GenLayer {
}
