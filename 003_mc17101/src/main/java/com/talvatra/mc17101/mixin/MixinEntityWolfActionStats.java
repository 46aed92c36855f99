/*
 * Records two wolf interactions in PlayerActionStats by wrapping calls inside EntityWolf.interact,
 * taking the player from interact's arguments. Each wrapper runs the original call first and then
 * counts, so the counts follow the wolf change itself.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.passive.EntityWolf;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityWolf.class)
public abstract class MixinEntityWolfActionStats {

    @WrapOperation(method = "interact", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/passive/EntityWolf;setTamed(Z)V"))
    private void btb$countWolfTamed(EntityWolf wolf, boolean tamed, Operation<Void> original, @Local(argsOnly = true) EntityPlayer player) {
        original.call(wolf, tamed);
        // setTamed(false) also passes through this wrapper but is not counted; only true adds to
        // animalsTamed.
        if (tamed) {
            PlayerActionStats.increment(player, PlayerActionStats.animalsTamed, 1);
        }
    }

    @WrapOperation(method = "interact", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/passive/EntityWolf;setCollarColor(I)V"))
    private void btb$countCollarDyed(EntityWolf wolf, int color, Operation<Void> original, @Local(argsOnly = true) EntityPlayer player) {
        original.call(wolf, color);
        // Each setCollarColor call counts once in wolfCollarsDyed and also passes
        // Items.field_151100_aR to VanillaUseStatHelper.increment. The color value does not affect
        // this.
        PlayerActionStats.increment(player, PlayerActionStats.wolfCollarsDyed, 1);
        VanillaUseStatHelper.increment(player, Items.field_151100_aR);
    }
}
