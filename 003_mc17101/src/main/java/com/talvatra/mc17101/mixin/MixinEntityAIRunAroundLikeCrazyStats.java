/*
 * Wraps the EntityHorse.setTamedBy call inside EntityAIRunAroundLikeCrazy.updateTask. The original
 * call still runs and its result is passed through unchanged. A true result also adds 1 to
 * PlayerActionStats.animalsTamed for the taming player.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.ai.EntityAIRunAroundLikeCrazy;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityAIRunAroundLikeCrazy.class)
public abstract class MixinEntityAIRunAroundLikeCrazyStats {

    @WrapOperation(
        method = "updateTask",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/passive/EntityHorse;setTamedBy(Lnet/minecraft/entity/player/EntityPlayer;)Z"))
    private boolean btb$countHorseTamed(EntityHorse horse, EntityPlayer player, Operation<Boolean> original) {
        final boolean tamed = original.call(horse, player);
        // Only a successful taming counts. A false result leaves the stat untouched.
        if (tamed) {
            PlayerActionStats.increment(player, PlayerActionStats.animalsTamed, 1);
        }
        return tamed;
    }
}
