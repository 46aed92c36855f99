// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntitySmallFireball (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.world.World;

public class EntitySmallFireball extends EntityFireball {
    public EntitySmallFireball(World world) {
        super(world);
    }
}
