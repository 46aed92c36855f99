/*
 * Filters the target that a creature picks in its action update through BlindnessMobHandler.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.BlindnessMobHandler;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityCreature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityCreature.class)
public abstract class MixinEntityCreatureBlindness {

    @ModifyExpressionValue(
        method = "updateEntityActionState",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/EntityCreature;findPlayerToAttack()Lnet/minecraft/entity/Entity;")
    )
    private Entity btb$blindFindsNothingFar(Entity found) {
        // When the handler says the creature cannot sense the found entity, null is passed on, so
        // that update proceeds as if findPlayerToAttack found no target.
        return BlindnessMobHandler.cannotSense((EntityCreature)(Object)this, found) ? null : found;
    }
}
