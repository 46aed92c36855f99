/*
 * Hooks the very start of setupFog, so WeatherFx gets the pass mode before any vanilla fog setup
 * for that pass.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.weather.WeatherFx;

import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the start of each fog pass, with the renderer's current fog state, to
 * {@link WeatherFx}.
 */
@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererWeatherFog {

    @Shadow private float field_78530_s;
    @Shadow private boolean field_78500_U;

    /**
     * The two shadowed fields are read straight from the renderer on each call, since setupFog
     * does not receive them as arguments.
     */
    @Inject(method = "setupFog", at = @At("HEAD"))
    private void btb$noteFogPass(int mode, float partialTicks, CallbackInfo ci) {
        WeatherFx.beginFogPass(mode, field_78530_s, field_78500_U);
    }
}
