// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityThrowable (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;

public abstract class EntityThrowable extends Entity implements IProjectile {
    private EntityLivingBase thrower;

    public EntityThrowable(World world) {
        super(world);
    }

    public EntityThrowable(World world, EntityLivingBase thrower) {
        super(world);
        this.thrower = thrower;
    }

    public EntityThrowable(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    /**
     * Abstract in Minecraft; here it has an empty body, so subclasses need not override it.
     */
    protected void func_70184_a(MovingObjectPosition hit) {
    }

    public EntityLivingBase func_85052_h() {
        return thrower;
    }
}
