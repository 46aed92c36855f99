/*
 * Swaps the Explosion built inside WorldServer.newExplosion for an ExplosiveArrowExplosion
 * whenever the exploding entity is an EntityExplosiveArrow, so the arrow itself travels with the
 * blast. Every other explosion is built by the original constructor call, unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.entity.projectile.ExplosiveArrowExplosion;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.Entity;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(WorldServer.class)
public abstract class MixinWorldServerExplosiveArrowOwner {

    @WrapOperation(
            method = "newExplosion",
            at = @At(
                    value = "NEW",
                    target = "(Lnet/minecraft/world/World;Lnet/minecraft/entity/Entity;DDDF)Lnet/minecraft/world/Explosion;"))
    private Explosion btb$createOwnedExplosiveArrowBlast(World world, Entity exploder, double x, double y, double z,
            float strength, Operation<Explosion> original) {
        // A null exploder fails this instanceof check and falls through to the original
        // construction.
        if (exploder instanceof EntityExplosiveArrow) {
            // The same world, position and strength are passed on, so only the explosion's type
            // and its typed arrow owner differ.
            return new ExplosiveArrowExplosion(world, (EntityExplosiveArrow) exploder, x, y, z, strength);
        }
        return original.call(world, exploder, x, y, z, strength);
    }
}
