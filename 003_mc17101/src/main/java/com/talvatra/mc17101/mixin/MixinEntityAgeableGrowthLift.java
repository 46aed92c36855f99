/*
 * Wraps EntityAgeable.setScale so that growth on the server that makes the entity wider or taller
 * is followed by PetLiftOut.afterGrowth. That call gets the bounding box, width, height and
 * func_70094_T result captured before the resize. Client worlds, a null world, a false
 * field_70175_ag, and sizes that do not grow just run the original.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.PetLiftOut;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAgeable;
import net.minecraft.util.AxisAlignedBB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EntityAgeable.class)
public abstract class MixinEntityAgeableGrowthLift {

    @Shadow private float field_98056_d;

    @Shadow private float field_98057_e;

    @WrapMethod(method = "setScale")
    private void btb$liftAfterGrowth(float targetScale, Operation<Void> original) {
        Entity entity = (Entity) (Object) this;
        float previousWidth = entity.field_70130_N;
        float previousHeight = entity.field_70131_O;

        // The new size is field_98056_d or field_98057_e times targetScale. For example, a base
        // width of 0.6 at scale 1.0 against a previous width of 0.3 grows and takes the lift path.
        // If neither dimension grows, the method returns here.
        if (entity.field_70170_p == null || entity.field_70170_p.field_72995_K
                || !entity.field_70175_ag
                || (field_98056_d * targetScale <= previousWidth
                        && field_98057_e * targetScale <= previousHeight)) {
            original.call(targetScale);
            return;
        }

        // The bounds and the func_70094_T result are taken before original.call, so they describe
        // the entity before resizing.
        AxisAlignedBB previousBounds = entity.field_70121_D.func_72329_c();
        boolean wasChildFit = entity.func_70094_T();
        original.call(targetScale);

        PetLiftOut.afterGrowth((EntityAgeable) (Object) this,
                previousBounds,
                previousWidth,
                previousHeight,
                wasChildFit);
    }
}
