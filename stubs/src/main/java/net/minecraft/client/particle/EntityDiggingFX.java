// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntityDiggingFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public class EntityDiggingFX extends EntityFX {
    public EntityDiggingFX(World world, double x, double y, double z, double vx, double vy, double vz, Block block, int meta) {
        super(world, x, y, z, vx, vy, vz);
    }
}
