/*
 * Calls ShootingStarManager's btb$renderBeforeDistantHorizons at the start of
 * RenderGlobal.sortAndRender, before the rest of that call runs. The priority is 900.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.compat.AngelicaShaderCompat;
import com.talvatra.mc17101.client.render.ShootingStarManager;

import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.EntityLivingBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderGlobal.class, priority = 900)
public abstract class MixinRenderGlobalDistantHorizonsSky {

    @Inject(method = "sortAndRender", at = @At("HEAD"))
    private void btb$renderSkyBeforeDistantHorizons(EntityLivingBase entity, int pass, double partialTicks,
                                                     CallbackInfoReturnable<Integer> cir) {
        // The draw runs only for pass 0, and not while the shader layer reports a shadow pass, so
        // other passes and shadow renders do not draw it again.
        if (pass == 0 && !AngelicaShaderCompat.isRenderingShadowPass()) {
            // partialTicks comes in as a double and is narrowed to float for the call.
            ShootingStarManager.INSTANCE.btb$renderBeforeDistantHorizons((float) partialTicks);
        }
    }
}
