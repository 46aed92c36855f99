/*
 * Adds DesertWellChest placement to each desert well that generates successfully, reusing the
 * well's origin and random source.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.DesertWellChest;

import java.util.Random;

import net.minecraft.world.World;
import net.minecraft.world.gen.feature.WorldGenDesertWells;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenDesertWells.class)
public abstract class MixinWorldGenDesertWells {

    @Inject(method = "generate", at = @At("TAIL"))
    private void btb$placeChestUnderWell(World world, Random rand, int x, int y, int z,
            CallbackInfoReturnable<Boolean> cir) {
        // TAIL runs at the return, so a false result (no well placed) places no chest.
        if (cir.getReturnValueZ()) {
            DesertWellChest.placeChest(world, x, y, z, rand);
        }
    }
}
