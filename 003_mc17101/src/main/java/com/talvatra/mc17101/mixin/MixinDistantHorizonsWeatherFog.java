package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.weather.WeatherFx;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optional Distant Horizons hook: reports a "special" fog state while the
 * weather fog hides distant terrain, so LOD terrain is hidden as well.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper", remap = false)
public abstract class MixinDistantHorizonsWeatherFog {

    @Inject(method = "isFogStateSpecial", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void btb$weatherFogHidesLods(CallbackInfoReturnable<Boolean> cir) {
        // This only turns false into true. A fog state that is already special is never reset.
        if (!cir.getReturnValue() && WeatherFx.hidesDistantTerrain()) {
            cir.setReturnValue(true);
        }
    }
}
