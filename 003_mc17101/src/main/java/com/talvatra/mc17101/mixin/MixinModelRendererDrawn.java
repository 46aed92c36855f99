/*
 * Adds an int stamp to every ModelRenderer through the ModelPartStamp interface, and reports each
 * part to StuckArrowRender.noteDrawn at the start of render or renderWithRotation when
 * field_78807_k is false and field_78806_j is true. This class only stores and returns the stamp,
 * and writes it only through btb$setDrawnStamp.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.ModelPartStamp;
import com.talvatra.mc17101.client.render.StuckArrowRender;

import net.minecraft.client.model.ModelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelRenderer.class)
public abstract class MixinModelRendererDrawn implements ModelPartStamp {

    @Shadow public boolean field_78807_k;
    @Shadow public boolean field_78806_j;

    /**
     * Like any Java int field, it is 0 on each new part until btb$setDrawnStamp writes it.
     */
    @Unique private int btb$drawnStamp;

    @Override
    public int btb$drawnStamp() {
        return btb$drawnStamp;
    }

    @Override
    public void btb$setDrawnStamp(int stamp) {
        btb$drawnStamp = stamp;
    }

    /**
     * require = 0 sets no minimum number of successful injections, so the mixin still applies if
     * one or both method names are not found.
     */
    @Inject(
            method = { "render(F)V", "renderWithRotation(F)V" },
            at = @At("HEAD"),
            require = 0
    )
    private void btb$noteDrawn(float scale, CallbackInfo ci) {
        if (!field_78807_k && field_78806_j) {
            StuckArrowRender.noteDrawn(this);
        }
    }
}
