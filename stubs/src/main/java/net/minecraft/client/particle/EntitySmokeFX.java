// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EntitySmokeFX (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

import net.minecraft.world.World;

public class EntitySmokeFX extends EntityFX {
    public EntitySmokeFX(World world, double x, double y, double z, double vx, double vy, double vz, float scale) {
        super(world, x, y, z, vx, vy, vz);
    }
}
