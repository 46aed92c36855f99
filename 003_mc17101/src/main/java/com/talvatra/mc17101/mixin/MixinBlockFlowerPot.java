/*
 * Injects at the head of BlockFlowerPot.func_149928_a and forces true when the block argument is
 * ModBlocks.CYAN_FLOWER, whatever the meta. Every other block goes through the vanilla check.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.block.ModBlocks;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFlowerPot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Allows the mod-added cyan flower to be planted in a flower pot.
 */
@Mixin(BlockFlowerPot.class)
public abstract class MixinBlockFlowerPot {

    @Inject(method = "func_149928_a(Lnet/minecraft/block/Block;I)Z", at = @At("HEAD"), cancellable = true)
    private void btb$allowCyanFlower(Block block, int meta, CallbackInfoReturnable<Boolean> cir) {
        // The block is compared by reference against the ModBlocks.CYAN_FLOWER instance.
        if (block == ModBlocks.CYAN_FLOWER) {
            cir.setReturnValue(true);
        }
    }
}
