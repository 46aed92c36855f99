package com.talvatra.mc17101.mixin;

import net.minecraft.util.MouseHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@code MouseHelper.ungrabMouseCursor} (and its cursor warp) when the system property
 * {@code fml.noGrab} is {@code true}.
 */
@Mixin(MouseHelper.class)
public abstract class MixinMouseHelperNoGrab {

    /**
     * {@code require = 0}: a missing target is a no-op instead of a failed transform.
     */
    @Inject(method = "ungrabMouseCursor", at = @At("HEAD"), cancellable = true, require = 0)
    private void btb$noWarpWithoutGrab(CallbackInfo ci) {
        // Read on every call, so changing the property at runtime takes effect. Only a
        // case-insensitive "true" cancels; an unset property keeps vanilla.
        if (Boolean.parseBoolean(System.getProperty("fml.noGrab", "false"))) {
            ci.cancel();
        }
    }
}
