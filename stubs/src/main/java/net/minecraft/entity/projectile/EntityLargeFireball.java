// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityLargeFireball (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.world.World;

public class EntityLargeFireball extends EntityFireball {
    public EntityLargeFireball(World world) {
        super(world);
    }
}
