/*
 * Makes the lead's onItemUse, on calls where world.field_72995_K is false, return the boolean of
 * its own func_150909_a call instead of its usual result. The inner wrapper stores that boolean in
 * a thread-local, and the outer wrapper reads it after the original returns. If func_150909_a was
 * not reached, the slot stays null and the original result is kept. The hand-off works only
 * because both wrappers run within the same onItemUse invocation on one thread.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemLead;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemLead.class)
public abstract class MixinItemLeadUseStats {

    /**
     * Per-thread slot: null means func_150909_a was not reached in the current onItemUse,
     * otherwise it holds that call's result.
     */
    @Unique
    private static final ThreadLocal<Boolean> btb$fenceTransferSucceeded = new ThreadLocal<Boolean>();

    /** On the server, return whether the fence transfer actually happened when it was attempted. */
    @WrapMethod(method = "onItemUse")
    private boolean btb$returnActualFenceTransfer(ItemStack stack, EntityPlayer player, World world,
                                                   int x, int y, int z, int side,
                                                   float hitX, float hitY, float hitZ,
                                                   Operation<Boolean> original) {
        if (world.field_72995_K) {
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        }

        // Cleared first so a value left by an earlier call cannot be taken as this call's result.
        btb$fenceTransferSucceeded.remove();
        try {
            final boolean originalResult = original.call(
                    stack, player, world, x, y, z, side, hitX, hitY, hitZ
            );
            final Boolean transferred = btb$fenceTransferSucceeded.get();
            // Example: the original returns true but func_150909_a returned false, so false is
            // returned. If func_150909_a was never called, the original true stands.
            return transferred == null ? originalResult : transferred.booleanValue();
        } finally {
            // Cleared in finally so that an exception from the original call leaves no stale value
            // on this thread.
            btb$fenceTransferSucceeded.remove();
        }
    }

    @WrapOperation(method = "onItemUse",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/item/ItemLead;"
                             + "func_150909_a(Lnet/minecraft/entity/player/EntityPlayer;"
                             + "Lnet/minecraft/world/World;III)Z"))
    private boolean btb$captureFenceTransfer(EntityPlayer player, World world, int x, int y, int z,
                                             Operation<Boolean> original) {
        final boolean transferred = original.call(player, world, x, y, z);
        btb$fenceTransferSucceeded.set(transferred);
        return transferred;
    }
}
