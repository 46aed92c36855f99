/*
 * Cancels farmland's fall handler on the server when Scarecrows.protects covers the block centre,
 * so the vanilla handler does not run there. On the client, or on unprotected land, the original
 * handler proceeds.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.gameplay.Scarecrows;

import net.minecraft.block.BlockFarmland;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Farmland protected by a scarecrow is not trampled when something falls onto it.
 */
@Mixin(BlockFarmland.class)
public abstract class MixinBlockFarmlandScarecrow {

    @Inject(method = "onFallenUpon", at = @At("HEAD"), cancellable = true)
    private void btb$scarecrowGuardsTheField(World world, int x, int y, int z,
            Entity entity, float fallDistance, CallbackInfo ci) {
        // The 0.5 offsets test the centre of the block, and the last argument 0.0D is passed as it
        // stands.
        if (!world.field_72995_K && Scarecrows.protects(world, x + 0.5D, y + 0.5D, z + 0.5D, 0.0D)) {
            ci.cancel();
        }
    }
}
