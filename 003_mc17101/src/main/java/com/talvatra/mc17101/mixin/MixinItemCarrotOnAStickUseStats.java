/*
 * Counts a use of Items.field_151146_bM when right-clicking with ItemCarrotOnAStick starts a boost
 * on the EntityAIControlledByPlayer controller. The player is taken from the enclosing method's
 * arguments.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.ai.EntityAIControlledByPlayer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemCarrotOnAStick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemCarrotOnAStick.class)
public abstract class MixinItemCarrotOnAStickUseStats
{
    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/ai/EntityAIControlledByPlayer;boostSpeed()V"))
    private void btb$countPigBoost(EntityAIControlledByPlayer controller, Operation<Void> original,
                                   @Local(argsOnly = true) EntityPlayer player)
    {
        // func_82634_f is read before and after boostSpeed, and only a change from false to true
        // counts, so a click while it already reads true adds nothing.
        boolean wasBoosted = controller.func_82634_f();
        original.call(controller);
        if (!wasBoosted && controller.func_82634_f())
            VanillaUseStatHelper.increment(player, Items.field_151146_bM);
    }
}
