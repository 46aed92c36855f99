/*
 * Calls EntityDuplicateGuard.beginTravel at the start of Entity.travelToDimension, only for
 * entities in a server world. endTravel is called at every return, for every entity.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.entity.EntityDuplicateGuard;

import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets Entity.travelToDimension on the server with EntityDuplicateGuard's begin/end calls.
 * See EntityDuplicateGuard.
 */
@Mixin(Entity.class)
public abstract class MixinEntityDimensionTravelGuard {

    @Inject(method = "travelToDimension", at = @At("HEAD"))
    private void btb$beginTravel(int targetDimension, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Entities with no world, or on the client, skip beginTravel. endTravel below still runs
        // for them without a matching begin.
        if (self.field_70170_p == null || self.field_70170_p.field_72995_K) {
            return;
        }
        EntityDuplicateGuard.beginTravel(self);
    }

    @Inject(method = "travelToDimension", at = @At("RETURN"))
    private void btb$endTravel(int targetDimension, CallbackInfo ci) {
        // A RETURN injection runs before each normal return but not when an exception is thrown. A
        // throw inside travelToDimension therefore skips endTravel.
        EntityDuplicateGuard.endTravel((Entity) (Object) this);
    }
}
