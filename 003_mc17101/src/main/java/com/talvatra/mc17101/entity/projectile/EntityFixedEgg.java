/*
 * Handles an egg's impact: a struck entity takes a zero-damage hit credited to the thrower, and
 * the server may hatch baby chickens at the egg. Crack particles are then emitted, and the server
 * removes the egg.
 */
package com.talvatra.mc17101.entity.projectile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;

/**
 * EntityEgg whose impact may hatch baby chickens (1 in 8, four of them 1 in
 * 32 of those), spawns egg-crack particles and removes the egg.
 */
public final class EntityFixedEgg extends EntityEgg {
    private static final float EGG_DAMAGE = 0.0F;
    private static final int CHICKEN_SPAWN_CHANCE_DIVISOR = 8;
    private static final int DEFAULT_CHICKEN_COUNT = 1;
    private static final int RARE_SPAWN_CHANCE_DIVISOR = 32;
    private static final int QUAD_CHICKEN_COUNT = 4;
    private static final int BABY_CHICKEN_AGE = -24_000;
    private static final int PARTICLE_COUNT = 8;
    private static final double PARTICLE_SPREAD_FACTOR = 0.5D;
    private static final double PARTICLE_VELOCITY = 0.08D;

    public EntityFixedEgg(World world) {
        super(world);
    }

    public EntityFixedEgg(World world, EntityLivingBase thrower) {
        super(world, thrower);
    }

    public EntityFixedEgg(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    protected void func_70184_a(MovingObjectPosition mop) {
        if (mop.field_72308_g != null) {
            mop.field_72308_g.func_70097_a(DamageSource.func_76356_a(this, this.func_85052_h()), EGG_DAMAGE);
        }

        // Odds per impact: 7 in 8 hatch nothing; of the 1 in 8 that hatch, 31 in 32 give one chick
        // and 1 in 32 give four, so four chicks come from 1 in 256 impacts.
        if (!this.field_70170_p.field_72995_K && this.field_70146_Z.nextInt(CHICKEN_SPAWN_CHANCE_DIVISOR) == 0) {
            int chickenCount = DEFAULT_CHICKEN_COUNT;
            if (this.field_70146_Z.nextInt(RARE_SPAWN_CHANCE_DIVISOR) == 0) {
                chickenCount = QUAD_CHICKEN_COUNT;
            }

            for (int i = 0; i < chickenCount; ++i) {
                EntityChicken chicken = new EntityChicken(this.field_70170_p);
                // A negative age marks each chicken as a baby.
                chicken.func_70873_a(BABY_CHICKEN_AGE);
                // Each chick is placed at the egg's position, facing the egg's yaw, with level
                // pitch.
                chicken.func_70012_b(this.field_70165_t, this.field_70163_u, this.field_70161_v, this.field_70177_z, 0.0F);
                this.field_70170_p.func_72838_d(chicken);
            }
        }

        // The particle name is built from the item's numeric id. Each of the 8 particles gets a
        // velocity in [-0.04, 0.04) on every axis, from (nextDouble() - 0.5) * 0.08.
        String particleName = "iconcrack_" + Item.func_150891_b(Items.field_151110_aK);
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            this.field_70170_p.func_72869_a(particleName, this.field_70165_t, this.field_70163_u, this.field_70161_v,
                    (this.field_70146_Z.nextDouble() - PARTICLE_SPREAD_FACTOR) * PARTICLE_VELOCITY,
                    (this.field_70146_Z.nextDouble() - PARTICLE_SPREAD_FACTOR) * PARTICLE_VELOCITY,
                    (this.field_70146_Z.nextDouble() - PARTICLE_SPREAD_FACTOR) * PARTICLE_VELOCITY);
        }

        // Only the server removes the egg, after the effects above.
        if (!this.field_70170_p.field_72995_K) {
            this.func_70106_y();
        }
    }
}
