/*
 * Widens BlockWall's connection test after vanilla has answered. A false result is checked again
 * against the block at the queried position, and a fence gate or wall there turns it true. A true
 * result from vanilla is never changed.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFenceGate;
import net.minecraft.block.BlockWall;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Walls also connect to any fence gate or wall next to them, even where vanilla would not.
 */
@Mixin(BlockWall.class)
public abstract class MixinBlockWallFenceGate {

    @Inject(method = "canConnectWallTo", at = @At("RETURN"), cancellable = true)
    private void btb$connectToAnyGate(IBlockAccess world, int x, int y, int z,
                                      CallbackInfoReturnable<Boolean> callbackInfo) {
        // The injection runs at RETURN, so vanilla's answer is already set. A true answer is kept
        // as it is, and no extra block lookup is made.
        if (callbackInfo.getReturnValueZ()) {
            return;
        }
        Block adjacent = world.func_147439_a(x, y, z);
        if (adjacent instanceof BlockFenceGate || adjacent instanceof BlockWall) {
            callbackInfo.setReturnValue(true);
        }
    }
}
