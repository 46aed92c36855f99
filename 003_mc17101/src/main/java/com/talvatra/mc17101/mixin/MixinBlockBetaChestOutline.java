/*
 * Swaps the selection box of chests that BetaChestRenderer draws as a whole block, so the
 * highlighted outline fits that look. Every other block keeps the box the original method
 * returned.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.block.BetaChestRenderer;

import net.minecraft.block.Block;
import net.minecraft.block.BlockChest;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a chest is drawn as one block, the selection outline covers the whole cell rather than
 * the vanilla bounds.
 */
@Mixin(Block.class)
public abstract class MixinBlockBetaChestOutline {

    @Inject(method = "getSelectedBoundingBoxFromPool", at = @At("RETURN"), cancellable = true)
    private void btb$wholeBlockOutline(final World world, final int x, final int y, final int z,
                                       final CallbackInfoReturnable<AxisAlignedBB> cir) {
        // The mixin targets Block, so this hook runs for every block type. The instanceof test
        // narrows it to chests before the cast and field read.
        if (((Object) this) instanceof BlockChest
                && BetaChestRenderer.drawsAsBlock(((BlockChest) (Object) this).field_149956_a)) {
            // This is a unit cube at the block's world coordinates, e.g. (3,64,-2) to (4,65,-1).
            cir.setReturnValue(AxisAlignedBB.func_72330_a(x, y, z, x + 1, y + 1, z + 1));
        }
    }
}
