package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.block.BetaChestRenderer;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.block.BlockChest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Uses the beta chest render type for chests whose type {@link BetaChestRenderer} draws as a block.
 */
@Mixin(BlockChest.class)
public abstract class MixinBlockChestBetaLook {

    /**
     * Uses the same drawsAsBlock test as the outline mixin, so the render type and selection
     * outline always agree.
     */
    @ModifyReturnValue(method = "getRenderType", at = @At("RETURN"))
    private int btb$betaChest(final int type) {
        return BetaChestRenderer.drawsAsBlock(((BlockChest) (Object) this).field_149956_a)
                ? BetaChestRenderer.renderId() : type;
    }
}
