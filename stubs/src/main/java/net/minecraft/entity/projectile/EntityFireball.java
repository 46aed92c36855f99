// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityFireball (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public abstract class EntityFireball extends Entity {
    public EntityLivingBase field_70235_a;

    public EntityFireball(World world) {
        super(world);
    }

    public EntityFireball(World world, EntityLivingBase shooter, double accelX, double accelY, double accelZ) {
        super(world);
        this.field_70235_a = shooter;
    }
}
