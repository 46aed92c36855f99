/*
 * Cancels the tile entity model drawing for chests whose func_145980_j value
 * BetaChestRenderer.drawsAsBlock accepts, and leaves every other chest to the original renderer.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.block.BetaChestRenderer;

import net.minecraft.client.renderer.tileentity.TileEntityChestRenderer;
import net.minecraft.tileentity.TileEntityChest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TileEntityChestRenderer.class)
public abstract class MixinTileEntityChestRendererBeta {

    /**
     * Skips the chest model when the chest is drawn as a plain block instead.
     */
    @Inject(
        method = "renderTileEntityAt(Lnet/minecraft/tileentity/TileEntityChest;DDDF)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void btb$noModelForBetaChests(TileEntityChest chest,
                                          double x, double y, double z,
                                          float partialTicks, CallbackInfo ci) {
        // func_145830_o is tested first, so drawsAsBlock is only consulted when it is true;
        // otherwise the original method runs.
        if (chest.func_145830_o() && BetaChestRenderer.drawsAsBlock(chest.func_145980_j())) {
            ci.cancel();
        }
    }
}
