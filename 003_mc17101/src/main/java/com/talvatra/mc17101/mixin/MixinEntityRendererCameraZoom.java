package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.CameraController;

import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Narrows the view by dividing the returned FOV modifier by the viewfinder zoom factor
 * whenever that factor is above 1.0.
 */
@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererCameraZoom {

    /**
     * With a zoom of 2.0, a returned 70 becomes 35.
     */
    @Inject(method = "getFOVModifier(FZ)F", at = @At("RETURN"), cancellable = true)
    private void btb$applyViewfinderZoom(float partialTicks, boolean useFOVSetting,
            CallbackInfoReturnable<Float> cir) {
        float zoom = CameraController.viewfinderZoom();
        // A zoom of 1.0 or below leaves the FOV untouched, so this never widens the view.
        if (zoom <= 1.0F) return;
        cir.setReturnValue(cir.getReturnValueF() / zoom);
    }
}
