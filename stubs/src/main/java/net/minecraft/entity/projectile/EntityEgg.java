// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityEgg (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityEgg extends EntityThrowable {
    public EntityEgg(World world) {
        super(world);
    }

    public EntityEgg(World world, EntityLivingBase thrower) {
        super(world, thrower);
    }

    public EntityEgg(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
