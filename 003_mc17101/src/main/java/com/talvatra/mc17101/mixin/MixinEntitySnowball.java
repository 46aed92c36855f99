/*
 * When a snowball hits an EntityLivingBase, the hook runs at the head of onImpact: if
 * func_70027_ad() is true on the hit entity, func_70066_B() is called on it. Hits with no entity
 * or a non-living entity are ignored, as are calls where field_72995_K is set.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.entity.projectile.EntityThrowable;
import net.minecraft.util.MovingObjectPosition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntitySnowball.class)
public abstract class MixinEntitySnowball extends EntityThrowable {

    public MixinEntitySnowball() {
        // Mixin constructors are never run; this one only satisfies EntityThrowable's constructor
        // signature.
        super(null);
    }

    @Inject(method = "onImpact", at = @At("HEAD"))
    private void btb$extinguishOnHit(MovingObjectPosition mop, CallbackInfo ci) {
        if (field_70170_p.field_72995_K) return;
        if (mop == null || !(mop.field_72308_g instanceof EntityLivingBase)) return;
        EntityLivingBase hit = (EntityLivingBase) mop.field_72308_g;
        if (hit.func_70027_ad()) hit.func_70066_B();
    }
}
