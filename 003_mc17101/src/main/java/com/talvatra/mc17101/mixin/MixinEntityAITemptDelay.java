package com.talvatra.mc17101.mixin;

import net.minecraft.entity.ai.EntityAITempt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets the cooldown after a tempt task ends to 20 ticks, so creatures can be
 * tempted again after one second.
 */
@Mixin(EntityAITempt.class)
public abstract class MixinEntityAITemptDelay {

    @Shadow
    private int field_75290_i;

    @Inject(method = "resetTask", at = @At("TAIL"))
    private void btb$shortTemptDelay(CallbackInfo ci) {
        // Set at TAIL so it overwrites whatever value the vanilla reset assigned.
        this.field_75290_i = 20;
    }
}
