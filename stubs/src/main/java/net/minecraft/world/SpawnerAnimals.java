// Stand-in for Minecraft 1.7.10: net.minecraft.world.SpawnerAnimals (no registry serves it); only what this mod uses.
package net.minecraft.world;

import net.minecraft.entity.EnumCreatureType;

public final class SpawnerAnimals {
    public static boolean func_77190_a(EnumCreatureType type, World world, int x, int y, int z) {
        return false;
    }
}
