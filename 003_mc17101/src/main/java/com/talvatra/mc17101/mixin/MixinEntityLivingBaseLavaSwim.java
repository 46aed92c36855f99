/*
 * Raises the third argument of the second moveFlying call in moveEntityWithHeading by 0.0008 for
 * each level of one enchantment. The levels are summed over equipment slots 1 to 4.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(EntityLivingBase.class)
public abstract class MixinEntityLivingBaseLavaSwim {

    private static final float BOOST_PER_LEVEL = 0.0008f;

    /** Each level of the enchantment summed over the worn armor adds to the lava movement speed. */
    @ModifyArg(
        method = "moveEntityWithHeading",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/EntityLivingBase;moveFlying(FFF)V",
            ordinal = 1),
        index = 2)
    private float btb$boostLavaSwimSpeed(float b) {
        EntityLivingBase self = (EntityLivingBase)(Object) this;
        int total = 0;
        // Only slots 1 to 4 are read, so whatever func_71124_b returns for slot 0 never counts.
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack armor = self.func_71124_b(slot);
            total += EnchantmentHelper.func_77506_a(Enchantment.field_77329_d.field_77352_x, armor);
        }
        // For example, levels 3 and 2 on two pieces give a total of 5, which adds 5 × 0.0008 =
        // 0.004 to b.
        return b + total * BOOST_PER_LEVEL;
    }
}
