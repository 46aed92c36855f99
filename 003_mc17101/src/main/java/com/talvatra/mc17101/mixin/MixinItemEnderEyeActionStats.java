/*
 * Counts a thrown eye when ItemEnderEye.onItemRightClick adds its entity to the world. The wrapper
 * around World.spawnEntityInWorld bumps PlayerActionStats.eyesOfEnderThrown and the
 * Items.field_151061_bv use stat for the player taken from the method's arguments, and returns the
 * spawn result untouched.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemEnderEye;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemEnderEye.class)
public abstract class MixinItemEnderEyeActionStats
{
    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;spawnEntityInWorld(Lnet/minecraft/entity/Entity;)Z"))
    private boolean btb$countThrownEye(World world, Entity eye, Operation<Boolean> original,
                                       @Local(argsOnly = true) EntityPlayer player)
    {
        boolean spawned = original.call(world, eye);
        // A spawn that returns false leaves both counters unchanged, so each count matches an
        // entity that was actually added.
        if (spawned)
        {
            PlayerActionStats.increment(player, PlayerActionStats.eyesOfEnderThrown, 1);
            VanillaUseStatHelper.increment(player, Items.field_151061_bv);
        }
        return spawned;
    }
}
