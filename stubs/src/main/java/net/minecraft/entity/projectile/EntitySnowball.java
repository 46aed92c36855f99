// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntitySnowball (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.world.World;

public class EntitySnowball extends EntityThrowable {
    public EntitySnowball(World world) {
        super(world);
    }
}
