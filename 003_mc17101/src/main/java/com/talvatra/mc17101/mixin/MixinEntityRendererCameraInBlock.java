package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.CameraInBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Covers the view when the third-person camera is inside a block. Runs at the end of
 * {@code EntityRenderer#renderHand}.
 */
@Mixin(EntityRenderer.class)
public abstract class MixinEntityRendererCameraInBlock {

    @Shadow private Minecraft field_78531_r;

    /**
     * Runs at TAIL, so the cover is drawn after the hand.
     */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void btb$coverThirdPersonInsideBlock(float partialTicks, int pass, CallbackInfo ci) {
        if (field_78531_r.field_71474_y.field_74320_O == 0) return; // first person
        // Counts each pass that reaches the cover, for tests.
        CameraInBlock.thirdPersonHookForTest++;
        CameraInBlock.cover(field_78531_r, partialTicks);
    }
}
