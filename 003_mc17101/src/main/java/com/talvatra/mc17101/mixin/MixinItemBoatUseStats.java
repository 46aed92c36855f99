/*
 * Counts a use of Items.field_151124_az for the player when ItemBoat.onItemRightClick actually
 * adds its boat entity to the world. The wrapper around World.spawnEntityInWorld takes the player
 * from the enclosing method's arguments and returns the spawn result untouched.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBoat;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemBoat.class)
public abstract class MixinItemBoatUseStats
{
    @WrapOperation(method = "onItemRightClick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;spawnEntityInWorld(Lnet/minecraft/entity/Entity;)Z"))
    private boolean btb$countPlacedBoat(World world, Entity boat, Operation<Boolean> original,
                                        @Local(argsOnly = true) EntityPlayer player)
    {
        boolean spawned = original.call(world, boat);
        // A spawn that returns false is not counted, so a rejected boat leaves the stat unchanged.
        if (spawned)
            VanillaUseStatHelper.increment(player, Items.field_151124_az);
        return spawned;
    }
}
