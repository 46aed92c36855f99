/*
 * Reports each painting break to HistoryRecorder as a hanging-entity break, along with the
 * breaking entity. The HEAD injection records the break before vanilla onBroken runs and does not
 * cancel it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.history.HistoryRecorder;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityHanging;
import net.minecraft.entity.item.EntityPainting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityPainting.class)
public abstract class MixinEntityPaintingHistory {

  @Inject(method = "onBroken", at = @At("HEAD"))
  private void btb$recordBroken(Entity breaker, CallbackInfo ci) {
    HistoryRecorder.hangingBroken((EntityHanging) (Object) this, breaker);
  }
}
