package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.render.HangingCulling;

import net.minecraft.block.Block;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tell {@link HangingCulling} about every block change in a client world, with the block being
 * replaced and its replacement, before the change is made.
 */
@Mixin(World.class)
public abstract class MixinWorldBlockChanges {

    @Shadow
    public boolean field_72995_K;

    @Shadow
    public abstract net.minecraft.block.Block func_147439_a(int x, int y, int z);

    @Inject(method = "setBlock(IIILnet/minecraft/block/Block;II)Z", at = @At("HEAD"))
    private void btb$noteOpaqueChange(int x, int y, int z, Block block, int meta, int flags,
            CallbackInfoReturnable<Boolean> cir) {
        // Only client worlds report, and only for y 0 to 255. Changes outside that range never
        // reach HangingCulling.
        if (this.field_72995_K && y >= 0 && y < 256) {
            // At HEAD, func_147439_a still returns the block being replaced. The call happens even
            // if setBlock then changes nothing.
            HangingCulling.blockChanging(x, y, z, this.func_147439_a(x, y, z), block);
        }
    }
}
