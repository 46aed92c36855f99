/*
 * Splits ground movement into sprint and crouch totals by wrapping the addStat call in
 * addMovementStat. The vanilla stat is recorded first. When the statistic is
 * StatList.field_75945_l, the same centimetre count is also added to sprintDistance or
 * crouchDistance.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.stats.StatBase;
import net.minecraft.stats.StatList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityPlayer.class)
public abstract class MixinEntityPlayerMovementActionStats {

    @WrapOperation(method = "addMovementStat", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/entity/player/EntityPlayer;addStat(Lnet/minecraft/stats/StatBase;I)V"))
    private void btb$splitGroundMovementDistance(EntityPlayer player, StatBase vanillaStatistic, int centimetres,
            Operation<Void> original) {
        // The vanilla stat is recorded on every call, including the ones this hook otherwise
        // ignores.
        original.call(player, vanillaStatistic, centimetres);
        if (vanillaStatistic != StatList.field_75945_l) return;
        // func_70051_ag is tested before func_70093_af. When both are true, 120 cm adds 120 to
        // sprintDistance and nothing to crouchDistance. When neither is true, nothing extra is
        // added.
        if (player.func_70051_ag()) {
            PlayerActionStats.increment(player, PlayerActionStats.sprintDistance, centimetres);
        } else if (player.func_70093_af()) {
            PlayerActionStats.increment(player, PlayerActionStats.crouchDistance, centimetres);
        }
    }
}
