/*
 * Wraps the block-setting call inside the hoe's onItemUse. When the target position holds
 * Blocks.field_150346_d with metadata 1, it sets that same block with metadata 0 through
 * func_147465_d with flag 3. Any other position goes through the original call with the block
 * vanilla passed in.
 */
package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemHoe;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemHoe.class)
public abstract class MixinItemHoeCoarseDirt {

    /** Coarse dirt tills to plain dirt instead of farmland. */
    @WrapOperation(method = "onItemUse",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/World;setBlock(IIILnet/minecraft/block/Block;)Z"))
    private boolean btb$tillCoarseDirtIntoDirt(World world, int x, int y, int z,
                                               net.minecraft.block.Block farmland,
                                               Operation<Boolean> original) {
        // Both reads happen before anything is written. On this path the original call and its
        // farmland argument are skipped, and func_147465_d's boolean is returned in place of the
        // original's.
        if (world.func_147439_a(x, y, z) == Blocks.field_150346_d
                && world.func_72805_g(x, y, z) == 1) {
            return world.func_147465_d(x, y, z, Blocks.field_150346_d, 0, 3);
        }
        return original.call(world, x, y, z, farmland);
    }
}
