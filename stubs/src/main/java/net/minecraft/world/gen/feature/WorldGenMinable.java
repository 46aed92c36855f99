// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenMinable (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

public class WorldGenMinable extends WorldGenerator {
}
