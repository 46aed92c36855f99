/*
 * Runs at the head of PotionHelper's func_77915_a. When ModPotions.color returns a value of 0 or
 * more for the metadata, that value is returned and the vanilla code is skipped. A negative value
 * lets the vanilla code run.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.potion.ModPotions;

import net.minecraft.potion.PotionHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PotionHelper.class)
public abstract class MixinPotionHelperClient {

    @Inject(method = "func_77915_a", at = @At("HEAD"), cancellable = true, remap = false)
    private static void btb$customLiquidColor(int meta, boolean ambient, CallbackInfoReturnable<Integer> cir) {
        int custom = ModPotions.color(meta);
        if (custom >= 0) cir.setReturnValue(custom);
    }
}
