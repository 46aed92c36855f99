/*
 * On the client only, forces getStarBrightness to 0 while the custom sky setting is on, cancelling
 * the normal calculation for matching worlds.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@SideOnly(Side.CLIENT)
@Mixin(World.class)
public abstract class MixinWorldStarBrightness {

    @Inject(method = "getStarBrightness", at = @At("HEAD"), cancellable = true)
    private void btb$suppressOverworldStars(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // With the setting off, the normal brightness calculation always runs.
        if (!ModConfig.customSkyEnabled) return;
        World self = (World) (Object) this;
        // All three checks must pass: field_72995_K is set, the provider is not null, and the
        // provider's field_76574_g is 0. Setting a return value on this cancellable HEAD inject
        // skips the rest of the method.
        if (self.field_72995_K
                && self.field_73011_w != null
                && self.field_73011_w.field_76574_g == 0) {
            cir.setReturnValue(0.0F);
        }
    }
}
