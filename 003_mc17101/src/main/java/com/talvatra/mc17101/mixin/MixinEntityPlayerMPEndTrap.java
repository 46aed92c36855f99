package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.admin.EndTrap;

import net.minecraft.entity.player.EntityPlayerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets EndTrap stop a player travelling to the End from another dimension. With require = 0 a missed
 * injection leaves vanilla behaviour instead of failing.
 */
@Mixin(EntityPlayerMP.class)
public abstract class MixinEntityPlayerMPEndTrap {

    @Inject(method = "travelToDimension", at = @At("HEAD"), cancellable = true, require = 0)
    private void btb$endTrap(int targetDimension, CallbackInfo ci) {
        EntityPlayerMP self = (EntityPlayerMP) (Object) this;
        // Only a trip to dimension 1 from any other dimension is checked. EndTrap.spring is called
        // only then, and a true result cancels the travel.
        if (targetDimension == 1 && self.field_71093_bK != 1 && EndTrap.spring(self)) {
            ci.cancel();
        }
    }
}
