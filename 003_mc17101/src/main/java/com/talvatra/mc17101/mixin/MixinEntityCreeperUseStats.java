/*
 * Credits the interacting player with a use of Items.field_151033_d when that interaction makes a
 * creeper's func_146078_ca state flip from false to true.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityCreeper.class)
public abstract class MixinEntityCreeperUseStats {

    @WrapOperation(
        method = "interact",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/monster/EntityCreeper;func_146079_cb()V"
        )
    )
    private void btb$countCreeperIgnition(EntityCreeper creeper,
                                          Operation<Void> original,
                                          @Local(argsOnly = true) EntityPlayer player) {
        // The state is read before and after the wrapped call so that only a real transition
        // counts. A creeper already in that state, or one the call leaves unchanged, adds nothing
        // to the stat.
        boolean wasIgnited = creeper.func_146078_ca();
        original.call(creeper);
        if (!wasIgnited && creeper.func_146078_ca()) {
            VanillaUseStatHelper.increment(player, Items.field_151033_d);
        }
    }
}
