/*
 * Lets BorderlessFullscreen take over Minecraft.toggleFullscreen and set the shadowed
 * field_71431_Q through btb$setFullscreenFlag. The HEAD hook cancels the vanilla toggle only when
 * BorderlessFullscreen.handleToggle() returns true; otherwise vanilla runs.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.BorderlessFullscreen;
import com.talvatra.mc17101.client.IBorderlessMinecraft;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftBorderless implements IBorderlessMinecraft {
    @Shadow private boolean field_71431_Q;

    @Override public void btb$setFullscreenFlag(boolean value) { field_71431_Q = value; }

    @Inject(method = "toggleFullscreen", at = @At("HEAD"), cancellable = true)
    private void btb$borderlessToggle(CallbackInfo ci) {
        if (BorderlessFullscreen.handleToggle()) ci.cancel();
    }
}
