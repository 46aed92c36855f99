/*
 * Makes a dispenser fire an EntityExplosiveArrow from the launch position the inherited
 * BehaviorProjectileDispense supplies, which also handles aiming and launching it.
 */
package com.talvatra.mc17101.behavior;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;

import net.minecraft.dispenser.BehaviorProjectileDispense;
import net.minecraft.dispenser.IPosition;
import net.minecraft.entity.IProjectile;
import net.minecraft.world.World;

/**
 * Dispenser behavior that fires explosive arrows.
 */
public final class ExplosiveArrowDispenseBehavior extends BehaviorProjectileDispense {

    /**
     * The arrow is only created at the given x, y and z here; the caller sets its heading and
     * speed.
     */
    protected IProjectile func_82499_a(World world, IPosition position) {
        return new EntityExplosiveArrow(world, position.func_82615_a(), position.func_82617_b(), position.func_82616_c());
    }
}
