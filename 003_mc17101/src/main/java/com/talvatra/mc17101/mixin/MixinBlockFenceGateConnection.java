/*
 * Runs after BlockFence's connection check and only turns false into true, when the neighbouring
 * position holds a BlockFenceGate or any subclass of it. A true result is left alone.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockFenceGate;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fences connect to any fence gate block, even where vanilla's check refused.
 */
@Mixin(BlockFence.class)
public abstract class MixinBlockFenceGateConnection {

    @Inject(method = "canConnectFenceTo", at = @At("RETURN"), cancellable = true)
    private void btb$connectToAnyGate(IBlockAccess world, int x, int y, int z,
            CallbackInfoReturnable<Boolean> cir) {
        // Testing the returned value first skips the world lookup whenever vanilla already
        // connected.
        if (!cir.getReturnValueZ() && world.func_147439_a(x, y, z) instanceof BlockFenceGate) {
            cir.setReturnValue(true);
        }
    }
}
