/*
 * Hooks two collision calls inside EntityArrow.onUpdate. Around the entity damage call, a true
 * result on the server adds a hit to PlayerActionStats for the arrow's field_70250_c. An
 * EntityExplosiveArrow also gets an impact point on the struck entity, worked out before the
 * damage call, and detonates there afterwards. Around the block-collision callback, the block
 * reacts first and an explosive arrow then detonates at its own position. Detonation happens only
 * where the world's field_72995_K is false.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityArrow.class)
public abstract class MixinEntityArrowExplosiveImpact {

    @WrapOperation(
        method = "onUpdate",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/Entity;attackEntityFrom(Lnet/minecraft/util/DamageSource;F)Z"))
    private boolean btb$detonateAfterEntityImpact(
        Entity entity,
        DamageSource source,
        float amount,
        Operation<Boolean> original) {
        // The cast goes through Object because the mixin class does not extend EntityArrow.
        final EntityArrow arrow = (EntityArrow) (Object) this;
        EntityExplosiveArrow explosiveArrow = null;
        Vec3 impactPoint = null;
        if (arrow instanceof EntityExplosiveArrow && !arrow.field_70170_p.field_72995_K) {
            explosiveArrow = (EntityExplosiveArrow) arrow;
            // The point is taken from the entity's box as it stands before the damage call runs.
            impactPoint = btb$findEntityImpact(explosiveArrow, entity);
        }
        final boolean damaged = original.call(entity, source, amount);
        // An explosive arrow counts as a direct hit. Every other arrow counts as a normal hit.
        if (damaged && arrow.field_70170_p != null && !arrow.field_70170_p.field_72995_K) {
            PlayerActionStats.increment(
                (Entity) arrow.field_70250_c,
                arrow instanceof EntityExplosiveArrow
                    ? PlayerActionStats.explosiveArrowDirectHits
                    : PlayerActionStats.normalArrowHits,
                1);
        }
        // Detonation happens whether or not the damage call succeeded. impactPoint is always set
        // whenever explosiveArrow is.
        if (explosiveArrow != null) {
            explosiveArrow.detonateAt(impactPoint.field_72450_a, impactPoint.field_72448_b, impactPoint.field_72449_c);
        }
        return damaged;
    }

    @Unique
    private static Vec3 btb$findEntityImpact(EntityExplosiveArrow arrow, Entity entity) {
        final Vec3 start = Vec3.func_72443_a(arrow.field_70165_t, arrow.field_70163_u, arrow.field_70161_v);
        // An arrow already inside the box detonates at its own position.
        if (entity.field_70121_D.func_72318_a(start)) {
            return start;
        }
        // The end point is one update of the arrow's motion ahead of the start point.
        final Vec3 end = Vec3.func_72443_a(
            arrow.field_70165_t + arrow.field_70159_w,
            arrow.field_70163_u + arrow.field_70181_x,
            arrow.field_70161_v + arrow.field_70179_y);
        MovingObjectPosition hit = entity.field_70121_D.func_72327_a(start, end);
        if (hit != null && hit.field_72307_f != null) {
            return hit.field_72307_f;
        }
        // If the ray misses, it is retried against the box grown by 0.3 on each axis. Without a
        // hit, the start point is used. Either point is then clamped into the original box, so the
        // result always lies on or inside it. For example, x 9.8 with a box spanning 10.0–10.6
        // becomes 10.0.
        hit = entity.field_70121_D.func_72314_b(0.3D, 0.3D, 0.3D).func_72327_a(start, end);
        final Vec3 fallback = hit != null && hit.field_72307_f != null ? hit.field_72307_f : start;
        return Vec3.func_72443_a(
            MathHelper.func_151237_a(fallback.field_72450_a, entity.field_70121_D.field_72340_a,
                entity.field_70121_D.field_72336_d),
            MathHelper.func_151237_a(fallback.field_72448_b, entity.field_70121_D.field_72338_b,
                entity.field_70121_D.field_72337_e),
            MathHelper.func_151237_a(fallback.field_72449_c, entity.field_70121_D.field_72339_c,
                entity.field_70121_D.field_72334_f));
    }

    @WrapOperation(
        method = "onUpdate",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/block/Block;onEntityCollidedWithBlock"
                + "(Lnet/minecraft/world/World;IIILnet/minecraft/entity/Entity;)V"))
    private void btb$detonateAfterBlockImpact(
        Block block,
        World world,
        int x,
        int y,
        int z,
        Entity entity,
        Operation<Void> original) {
        // The block reacts before any detonation.
        original.call(block, world, x, y, z, entity);
        // The mixin applies to every EntityArrow, so only explosive arrows detonate.
        if ((Object) this instanceof EntityExplosiveArrow) {
            final EntityExplosiveArrow arrow = (EntityExplosiveArrow) (Object) this;
            if (!arrow.field_70170_p.field_72995_K) {
                arrow.detonateAt(arrow.field_70165_t, arrow.field_70163_u, arrow.field_70161_v);
            }
        }
    }
}
