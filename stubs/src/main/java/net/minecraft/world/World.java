// Stand-in for Minecraft 1.7.10: net.minecraft.world.World (no registry serves it); only what this mod uses.
package net.minecraft.world;

public class World implements IBlockAccess {
}
