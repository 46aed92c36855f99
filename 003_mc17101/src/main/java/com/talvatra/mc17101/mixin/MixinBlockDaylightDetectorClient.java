/*
 * After the block registers its icons, index 0 of the shadowed icon array is overwritten with the
 * icon registered under mc17101:daysensor, and every other entry keeps what vanilla set.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockDaylightDetector;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.util.IIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the daylight sensor's top texture. */
@Mixin(BlockDaylightDetector.class)
public abstract class MixinBlockDaylightDetectorClient {

    @Shadow
    private IIcon[] field_149958_a;

    @Inject(method = "registerBlockIcons", at = @At("TAIL"))
    private void btb$replaceTopTexture(IIconRegister register, CallbackInfo ci) {
        // Running at TAIL puts this write after the vanilla body, so the vanilla assignment cannot
        // replace this entry.
        this.field_149958_a[0] = register.func_94245_a("mc17101:daysensor");
    }
}
