/*
 * Wraps the leash call inside a mob's player interaction so that a use stat is credited to that
 * player. The leash state is sampled before the wrapped call runs and checked again after it, and
 * only a change to "leashed to this player" counts.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityLiving.class)
public abstract class MixinEntityLivingLeadUseStats {

    /**
     * Counts a lead use only when this call newly leashes the mob to the
     * interacting player.
     */
    @WrapOperation(method = "interactFirst",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/EntityLiving;setLeashedToEntity(Lnet/minecraft/entity/Entity;Z)V"))
    private void btb$countDirectLeash(EntityLiving mob,
                                      Entity holder,
                                      boolean sendPacket,
                                      Operation<Void> original,
                                      @Local(argsOnly = true) EntityPlayer player) {
        // This snapshot is taken before the original call; without it, a player clicking a mob
        // already tied to them would be counted a second time.
        boolean alreadyLeashedToPlayer = mob.func_110167_bD() && mob.func_110166_bE() == player;
        // The wrapped call must still run, or the mob would never be leashed at all.
        original.call(mob, holder, sendPacket);
        // Counts only a real change: the mob was not leashed to this player before, and both the
        // argument and the state after the call name this player. For example, if the holder is
        // another entity, nothing is counted.
        if (!alreadyLeashedToPlayer
            && holder == player
            && mob.func_110167_bD()
            && mob.func_110166_bE() == player) {
            VanillaUseStatHelper.increment(player, Items.field_151058_ca);
        }
    }
}
