package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.compat.AngelicaDynamicLightCompat;

import net.minecraft.entity.item.EntityMinecartFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each EntityMinecartFurnace.onUpdate completes, hands the minecart to
 * AngelicaDynamicLightCompat.updateFurnaceMinecart, so that update runs once per tick and sees the
 * fields vanilla has just updated.
 */
@Mixin(EntityMinecartFurnace.class)
public abstract class MixinAngelicaFurnaceMinecartTick {

    @Inject(method = "onUpdate", at = @At("RETURN"))
    private void btb$updateAngelicaLight(CallbackInfo ci) {
        AngelicaDynamicLightCompat.updateFurnaceMinecart((EntityMinecartFurnace) (Object) this);
    }
}
