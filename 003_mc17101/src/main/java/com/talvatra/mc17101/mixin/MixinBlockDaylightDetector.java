/*
 * Takes over the daylight sensor's update at its head and cancels in every branch, so the vanilla
 * body never runs. When the provider flag field_76576_e is set, it returns with no change at all.
 * Otherwise DaylightSensorMath computes the new level, which is written to the block's metadata.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.DaylightSensorMath;

import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the daylight sensor's power update with {@link DaylightSensorMath}.
 * Dimensions without sky never update.
 */
@Mixin(BlockDaylightDetector.class)
public abstract class MixinBlockDaylightDetector {

    @Inject(method = "func_149957_e", at = @At("HEAD"), cancellable = true)
    private void btb$useImprovedMath(World world, int x, int y, int z, CallbackInfo ci) {
        if (world.field_73011_w.field_76576_e) {
            ci.cancel();
            return;
        }
        int currentPower = world.func_72805_g(x, y, z);
        int newPower = DaylightSensorMath.computePowerLevel(world, x, y, z);
        // An equal level skips the func_72921_c call with flag 3 entirely, so repeated updates at
        // a steady light level write nothing.
        if (currentPower != newPower) {
            world.func_72921_c(x, y, z, newPower, 3);
        }
        ci.cancel();
    }
}
