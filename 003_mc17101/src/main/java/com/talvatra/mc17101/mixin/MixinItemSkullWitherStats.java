/*
 * Wraps skull placement so that placing a skull with damage value 1 runs inside a
 * PlayerActionStats wither-summoning scope for the placing player, while any other skull runs the
 * original with no scope.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemSkull;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemSkull.class)
public abstract class MixinItemSkullWitherStats {

    /**
     * Opens a wither-summoning attribution scope for the player while a wither
     * skull (meta==1) is placed; other skulls are placed without one.
     */
    @WrapMethod(method = "onItemUse")
    private boolean btb$attributeWitherSummoning(ItemStack stack, EntityPlayer player, World world,
                                                   int x, int y, int z, int side,
                                                   float hitX, float hitY, float hitZ,
                                                   Operation<Boolean> original) {
        // A null stack also goes straight to the original call.
        if (stack == null || stack.func_77960_j() != 1) {
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        }
        // try-with-resources closes the scope when the original returns or throws, so it never
        // outlives this placement.
        try (PlayerActionStats.SpawnAttributionScope ignored = PlayerActionStats.beginWitherSummoning(player)) {
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        }
    }
}
