/*
 * At the start of InventoryEffectRenderer.func_147044_g, RecipeBookController.drawsEffects decides
 * whether the method's own drawing runs; with require = 0 a missing target leaves the class
 * unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.recipebook.RecipeBookController;

import net.minecraft.client.renderer.InventoryEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the vanilla potion effect drawing when the recipe book draws the effects itself. */
@Mixin({InventoryEffectRenderer.class})
public abstract class MixinInventoryEffectRendererRecipeBook {

    @Inject(
            method = {"func_147044_g"},
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void btb$effectsDrawnByTheBook(CallbackInfo callbackInfo) {
        // The renderer instance itself is passed, so the decision is made per screen.
        if (RecipeBookController.drawsEffects(this)) {
            callbackInfo.cancel();
        }
    }
}
