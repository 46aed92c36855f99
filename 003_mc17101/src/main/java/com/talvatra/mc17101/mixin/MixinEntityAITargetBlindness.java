/*
 * Makes EntityAITarget.isSuitableTarget return false at its start whenever
 * BlindnessMobHandler.cannotSense reports that the task's creature, field_75299_d, cannot sense
 * the candidate. The vanilla suitability checks then run only for candidates that pass this test.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.BlindnessMobHandler;

import net.minecraft.entity.EntityCreature;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.ai.EntityAITarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityAITarget.class)
public abstract class MixinEntityAITargetBlindness {

    @Shadow
    protected EntityCreature field_75299_d;

    @Inject(method = "isSuitableTarget", at = @At("HEAD"), cancellable = true)
    private void btb$blindCannotPick(EntityLivingBase target, boolean forceNearbySearch,
            CallbackInfoReturnable<Boolean> cir) {
        // This is checked before every vanilla rule, so blindness overrides forceNearbySearch as
        // well.
        if (BlindnessMobHandler.cannotSense(this.field_75299_d, target)) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }
}
