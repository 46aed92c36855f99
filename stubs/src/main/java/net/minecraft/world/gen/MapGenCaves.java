// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.MapGenCaves (no registry serves it); only what this mod uses.
package net.minecraft.world.gen;

import net.minecraft.block.Block;

public class MapGenCaves extends MapGenBase {
    protected void func_151541_a(long seed, int originX, int originZ, Block[] blocks, double x, double y, double z, float size, float yaw, float pitch, int step, int steps, double yawScale) {
    }
}
