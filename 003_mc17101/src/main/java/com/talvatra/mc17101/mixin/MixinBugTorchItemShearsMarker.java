/*
 * Wraps the onSheared call that ItemShears.onBlockStartBreak makes on an IShearable block. The
 * drops are computed as usual, then the position is marked as sheared in BlockBreakMarker when the
 * access is a World. The cobweb mixin consumes that mark in its harvest method and skips its
 * normal drops.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;

import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IShearable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Marks the position of every block sheared through {@code ItemShears.onBlockStartBreak}, so the
 * block's own harvest logic can tell that the shear already produced its drops.
 */
@Mixin(value = ItemShears.class, priority = 900)
public abstract class MixinBugTorchItemShearsMarker {

    @WrapOperation(
            method = "onBlockStartBreak",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/common/IShearable;onSheared(Lnet/minecraft/item/ItemStack;"
                            + "Lnet/minecraft/world/IBlockAccess;IIII)Ljava/util/ArrayList;",
                    remap = false),
            remap = false)
    private ArrayList<ItemStack> btb$markExternalSuccessfulShear(IShearable target, ItemStack stack,
                                                                 IBlockAccess blockAccess, int x, int y, int z,
                                                                 int fortune, Operation<ArrayList<ItemStack>> original) {
        // The original drops are returned unchanged; the wrapper only adds the mark.
        ArrayList<ItemStack> drops = original.call(target, stack, blockAccess, x, y, z, fortune);
        // Only a World can carry the mark, so other IBlockAccess types pass through unmarked. The
        // mark is set after the original call, so a call that throws leaves no mark.
        if (blockAccess instanceof World) {
            BlockBreakMarker.SHEARED.mark((World) blockAccess, x, y, z);
        }
        return drops;
    }
}
