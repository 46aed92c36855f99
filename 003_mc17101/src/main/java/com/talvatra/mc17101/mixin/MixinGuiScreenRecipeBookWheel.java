/*
 * Runs at the start of every GuiScreen.handleMouseInput; only container screens are offered to
 * RecipeBookController.mouseWheel, and a true result cancels the method so the screen does not
 * handle that input as well.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.recipebook.RecipeBookController;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the recipe book consume mouse wheel input on container screens.
 */
@Mixin({GuiScreen.class})
public abstract class MixinGuiScreenRecipeBookWheel {

    @Inject(
            method = {"handleMouseInput"},
            at = @At("HEAD"),
            cancellable = true)
    private void btb$recipeBookWheel(CallbackInfo callbackInfo) {
        // Going through Object is needed because the mixin class is unrelated to GuiContainer at
        // compile time.
        Object self = this;
        if (self instanceof GuiContainer && RecipeBookController.mouseWheel((GuiContainer) self)) {
            callbackInfo.cancel();
        }
    }
}
