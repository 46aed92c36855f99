package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.SlimePistons;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps a piston tick from loading chunks: while SlimePistons guards a
// position, neighbour updates there are dropped.
@Mixin(World.class)
public abstract class MixinWorldPistonChunkGuard {

    @Inject(method = "notifyBlockOfNeighborChange", at = @At("HEAD"), cancellable = true)
    private void btb$noChunkLoadForPistons(int x, int y, int z, Block neighbor, CallbackInfo ci) {
        // Cancelled at HEAD, before the neighbour's block is looked up. Only x and z are checked,
        // so a guard covers the whole column at any y.
        if (SlimePistons.skipUpdate((World) (Object) this, x, z)) {
            ci.cancel();
        }
    }

    // The redstone power reads see guarded positions as air instead of reading
    // (and possibly loading) their chunk.
    @WrapOperation(
            method = {"func_147453_f", "getIndirectPowerLevelTo", "isBlockProvidingPowerTo"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/World;getBlock(III)Lnet/minecraft/block/Block;"))
    private Block btb$noChunkLoadForReads(World world, int x, int y, int z,
            Operation<Block> original) {
        if (SlimePistons.skipUpdate(world, x, z)) {
            // A guarded position reads as field_150350_a, so it supplies no power. Its chunk is
            // not touched and y is ignored.
            return Blocks.field_150350_a;
        }
        return original.call(world, x, y, z);
    }

}
