/*
 * Hooks the start of Item's isPotionIngredient and getPotionEffect. For a non-null stack whose
 * item is Items.field_151043_k, the first returns true and the second returns an empty string, and
 * both cancel the original bodies. Other items, and a null stack, run the original methods.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@link Items#field_151043_k} a potion ingredient whose potion effect string is empty.
 */
@Mixin(Item.class)
public abstract class MixinItem {

    @Inject(method = "isPotionIngredient", at = @At("HEAD"), cancellable = true, remap = false)
    private void isPotionIngredientHook(final ItemStack stack, final CallbackInfoReturnable<Boolean> cir) {
        if (stack != null && stack.func_77973_b() == Items.field_151043_k) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getPotionEffect", at = @At("HEAD"), cancellable = true, remap = false)
    private void getPotionEffectHook(final ItemStack stack, final CallbackInfoReturnable<String> cir) {
        // Both hooks use the same item test, so the two answers always apply to the same stacks.
        if (stack != null && stack.func_77973_b() == Items.field_151043_k) {
            cir.setReturnValue("");
        }
    }
}
