/*
 * Injects at the start of BlockHugeMushroom's onBlockPlaced. When the incoming metadata is 10 or
 * 14, it cancels the original method and returns that same metadata; any other value falls through
 * to the original code.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps metadata 10 and 14 unchanged when a huge mushroom block is placed.
 */
@Mixin(BlockHugeMushroom.class)
public class MixinBlockHugeMushroomPlacement {

    @Inject(method = "onBlockPlaced", at = @At("HEAD"), cancellable = true)
    private void mc17101$preserveMushroomMeta(final World world, final int x, final int y, final int z,
                                              final int side, final float hitX, final float hitY, final float hitZ,
                                              final int metadata, final CallbackInfoReturnable<Integer> cir) {
        // For example, metadata 14 returns 14, while metadata 5 leaves cir untouched.
        if (metadata == 10 || metadata == 14) {
            cir.setReturnValue(metadata);
        }
    }
}
