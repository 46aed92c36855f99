/*
 * Adds 1 to zombieVillagerCuresStarted in PlayerActionStats for each startConversion call made
 * from EntityZombie.interact, credited to the player passed to interact.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityZombie.class)
public abstract class MixinEntityZombieCureStats {

    @WrapOperation(method = "interact",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/monster/EntityZombie;startConversion(I)V"))
    private void btb$countCureStarted(EntityZombie zombie, int delay, Operation<Void> original,
                                       @Local(argsOnly = true) EntityPlayer player) {
        // The original runs first, and the stat is added without checking its outcome, so each
        // wrapped call counts once.
        original.call(zombie, delay);
        PlayerActionStats.increment(player, PlayerActionStats.zombieVillagerCuresStarted, 1);
    }
}
