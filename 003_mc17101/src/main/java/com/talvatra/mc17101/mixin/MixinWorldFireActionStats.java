/*
 * Counts fires a player puts out by clicking a block face. It wraps the extinguishFire call inside
 * onBlockClicked and works out which neighbouring block the fire would sit in. It checks that
 * block for fire before and after the call, and bumps the firesExtinguished stat for the manager's
 * own EntityPlayerMP only when fire was there and is now gone.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemInWorldManager.class)
public abstract class MixinWorldFireActionStats {

    @Shadow
    public EntityPlayerMP field_73090_b;

    @WrapOperation(method = "onBlockClicked", at = @At(
            value = "INVOKE", target = "Lnet/minecraft/world/World;extinguishFire(Lnet/minecraft/entity/player/EntityPlayer;IIII)Z"))
    private boolean btb$recordExtinguishedFire(World world, EntityPlayer ignoredPlayer, int x, int y, int z, int side,
            Operation<Boolean> original) {
        int fireX = x;
        int fireY = y;
        int fireZ = z;

        // The side picks the neighbour in that face's direction: 0 is y-1, 1 is y+1, 2 is z-1, 3
        // is z+1, 4 is x-1 and 5 is x+1. For example, side 1 on (10,64,10) checks (10,65,10); any
        // other value checks the clicked block itself.
        switch (side) {
            case 0:
                fireY--;
                break;
            case 1:
                fireY++;
                break;
            case 2:
                fireZ--;
                break;
            case 3:
                fireZ++;
                break;
            case 4:
                fireX--;
                break;
            case 5:
                fireX++;
                break;
            default:
                break;
        }

        // This is sampled before the original call, because a successful call removes the fire.
        boolean wasFire = world.func_147439_a(fireX, fireY, fireZ) == Blocks.field_150480_ab;
        boolean extinguished = original.call(world, ignoredPlayer, x, y, z, side);

        // A true return alone is not counted; the fire must have existed beforehand and be absent
        // afterwards.
        if (extinguished && wasFire && world.func_147439_a(fireX, fireY, fireZ) != Blocks.field_150480_ab) {
            PlayerActionStats.increment(field_73090_b, PlayerActionStats.firesExtinguished, 1);
        }

        return extinguished;
    }
}
