// Stand-in for Minecraft 1.7.10: net.minecraft.entity.projectile.EntityArrow (no registry serves it); only what this mod uses.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.world.World;

public class EntityArrow extends Entity implements IProjectile {
    public int field_70251_a;
    public int field_70249_b;
    public Entity field_70250_c;
    private int field_70256_ap;
    private double damage = 2.0D;

    public EntityArrow(World world) {
        super(world);
    }

    public EntityArrow(World world, double x, double y, double z) {
        super(world);
        func_70107_b(x, y, z);
    }

    public EntityArrow(World world, EntityLivingBase shooter, float velocity) {
        super(world);
        this.field_70250_c = shooter;
    }

    public EntityArrow(World world, EntityLivingBase shooter, EntityLivingBase target, float velocity, float inaccuracy) {
        super(world);
        this.field_70250_c = shooter;
    }

    /**
     * Empty in this stub, unlike Minecraft, where it sets the arrow's motion toward the given
     * direction, scaled by velocity, with random spread.
     */
    public void func_70186_c(double x, double y, double z, float velocity, float inaccuracy) {
    }

    public double func_70242_d() {
        return damage;
    }

    public void func_70239_b(double damage) {
        this.damage = damage;
    }

    public void func_70240_a(int knockback) {
        this.field_70256_ap = knockback;
    }

    public void func_70243_d(boolean critical) {
    }
}
