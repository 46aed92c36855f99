package com.talvatra.mc17101.mixin;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.resources.DefaultResourcePack;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For minecraft lang files, the stream from func_152780_c is served first when it has one; anything
 * else goes through the normal lookup.
 */
@Mixin(DefaultResourcePack.class)
public abstract class MixinDefaultResourcePackLang {

    /**
     * With require = 0, a missing target leaves language loading as vanilla instead of failing to
     * load.
     */
    @Inject(method = "getInputStream", at = @At("HEAD"), cancellable = true, require = 0)
    private void btb$vanillaLangFirst(ResourceLocation location, CallbackInfoReturnable<InputStream> callbackInfo) {
        // Resources outside the minecraft namespace are left alone.
        if (!"minecraft".equals(location.func_110624_b())) {
            return;
        }
        String path = location.func_110623_a();
        // Matches paths such as lang/en_US.lang.
        if (path.startsWith("lang/") && path.endsWith(".lang")) {
            try {
                InputStream vanilla = ((DefaultResourcePack) (Object) this).func_152780_c(location);
                // A null stream leaves the return value unset, so the normal lookup continues.
                if (vanilla != null) {
                    callbackInfo.setReturnValue(vanilla);
                }
            } catch (IOException ignored) {
                // Fall back to the normal lookup.
            }
        }
    }
}
