/*
 * Stops MobSpawnerBaseLogic.func_98281_h from producing an entity when func_98276_e() is
 * "EntityHorse", by returning null at HEAD; any other name reaches vanilla.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.entity.Entity;
import net.minecraft.tileentity.MobSpawnerBaseLogic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MobSpawnerBaseLogic.class)
public abstract class MixinMobSpawnerBaseLogicClient {
    // Horse spawners get no preview entity.
    @Inject(method = "func_98281_h", at = @At("HEAD"), cancellable = true)
    private void btb$noHorsePreview(CallbackInfoReturnable<Entity> cir) {
        // equals is called on the literal, so a null name simply fails the test and vanilla runs.
        if ("EntityHorse".equals(((MobSpawnerBaseLogic) (Object) this).func_98276_e())) {
            cir.setReturnValue(null);
        }
    }
}
