/*
 * Makes a dropped item refuse a damage source that passes func_76347_k when its stack has a level
 * above zero in either of two enchantments. It does this by cancelling attackEntityFrom at its
 * head with a false result.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityItem.class)
public abstract class MixinEntityItemFireProof {

    /**
     * Dropped items whose stack carries either of the two fire-related enchantments ignore fire damage.
     */
    @Inject(method = "attackEntityFrom", at = @At("HEAD"), cancellable = true)
    private void btb$blockEnchantedFireDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Damage sources that fail func_76347_k go on to the normal attackEntityFrom unchanged.
        if (!source.func_76347_k()) return;
        EntityItem self = (EntityItem) (Object) this;
        ItemStack stack = self.func_92059_d();
        // func_77506_a gives the level of the enchantment on the stack, and a level of 1 or more
        // in either enchantment is enough.
        if (EnchantmentHelper.func_77506_a(Enchantment.field_77334_n.field_77352_x, stack) > 0
                || EnchantmentHelper.func_77506_a(Enchantment.field_77329_d.field_77352_x, stack) > 0) {
            // Setting a return value cancels attackEntityFrom before its body runs, and the caller
            // receives false.
            cir.setReturnValue(false);
        }
    }
}
