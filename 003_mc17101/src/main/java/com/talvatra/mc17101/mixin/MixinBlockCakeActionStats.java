/*
 * Counts cake slices eaten by wrapping the FoodStats add call inside the cake's eating method.
 * Food level and saturation are read before and after the call, and a slice is counted only if
 * either value changed.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.BlockCake;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.FoodStats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockCake.class)
public abstract class MixinBlockCakeActionStats {

    @WrapOperation(
            method = "func_150036_b",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/FoodStats;addStats(IF)V"))
    private void btb$recordCakeSliceEaten(
            final FoodStats foodStats,
            final int food,
            final float saturationModifier,
            final Operation<Void> original,
            @Local(argsOnly = true) final EntityPlayer player) {
        final int oldFood = foodStats.func_75116_a();
        final float oldSaturation = foodStats.func_75115_e();
        original.call(foodStats, food, saturationModifier);
        // Example: food going from 18 to 20 counts one slice. A call that leaves both food and
        // saturation as they were counts nothing.
        if (foodStats.func_75116_a() != oldFood || foodStats.func_75115_e() != oldSaturation) {
            PlayerActionStats.increment(player, PlayerActionStats.cakeSlicesEaten, 1);
        }
    }
}
