/*
 * Overrides the sendVelocityUpdates read in tryStartWachingThis for some arrows. When the original
 * flag is false and the tracked field_73132_a is an EntityArrow whose field_70250_c has
 * func_145782_y() equal to 0, the read yields true.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityTrackerEntry;
import net.minecraft.entity.projectile.EntityArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityTrackerEntry.class)
public abstract class MixinEntityTrackerEntryArrowVelocity {

    @Shadow
    private Entity field_73132_a;

    @ModifyExpressionValue(method = "tryStartWachingThis", at = @At(value = "FIELD", target = "Lnet/minecraft/entity/EntityTrackerEntry;sendVelocityUpdates:Z"))
    private boolean btb$sendZeroShooterArrowVelocity(boolean original) {
        if (original) return original;
        if (!(field_73132_a instanceof EntityArrow)) return original;
        Entity shooter = ((EntityArrow) field_73132_a).field_70250_c;
        // A null field_70250_c yields false, which matches the original value here.
        return shooter != null && shooter.func_145782_y() == 0;
    }
}
