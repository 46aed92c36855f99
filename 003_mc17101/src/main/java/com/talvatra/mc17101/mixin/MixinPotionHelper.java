package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.potion.ModPotions;

import net.minecraft.potion.PotionHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PotionHelper.class)
public abstract class MixinPotionHelper {

    /**
     * Keeps custom potion values (drinkable and splash) unchanged by any brewing ingredient.
     * A null ingredient string also returns the input unchanged.
     */
    @Inject(method = "func_77913_a", at = @At("HEAD"), cancellable = true, remap = false)
    private static void btb$checkCustomIngredient(int input,
                                                  String ingredientBitString,
                                                  CallbackInfoReturnable<Integer> cir) {
        // Cancelling here keeps a null ingredient out of the vanilla logic.
        if (ingredientBitString == null) {
            cir.setReturnValue(input);
            return;
        }
        // Other values are not cancelled, so vanilla brewing handles them.
        if (ModPotions.isDrinkable(input) || ModPotions.isSplashCustom(input)) {
            cir.setReturnValue(input);
        }
    }
}
