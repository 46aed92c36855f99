// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenTallGrass (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

public class WorldGenTallGrass extends WorldGenerator {
}
