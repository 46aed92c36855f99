package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.LeafTintFix;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.world.IBlockAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells {@link LeafTintFix} which block {@code renderStandardBlock} is about to draw, together with the
 * {@link RenderBlocks} block access and the block's coordinates.
 *
 * <p>{@code require = 0}: a missing target is a no-op instead of a failed transform.</p>
 */
@Mixin(RenderBlocks.class)
public abstract class MixinRenderBlocksLeafTint {

    @Shadow public IBlockAccess field_147845_a;

    /**
     * Runs for every block drawn by renderStandardBlock, leaves or not, and never cancels the
     * draw.
     */
    @Inject(method = "renderStandardBlock", at = @At("HEAD"), require = 0)
    private void btb$noteLeafBlock(Block block, int x, int y, int z, CallbackInfoReturnable<Boolean> cir) {
        // field_147845_a is read on each call, so the block access of the current render is
        // passed.
        LeafTintFix.drawing(field_147845_a, block, x, y, z);
    }
}
