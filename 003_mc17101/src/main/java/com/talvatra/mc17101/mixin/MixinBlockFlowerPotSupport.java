package com.talvatra.mc17101.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockFlowerPot;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a flower pot stand on anything a torch can stand on.
 */
@Mixin(BlockFlowerPot.class)
public abstract class MixinBlockFlowerPotSupport {

    /**
     * Keeps the solid top surface check and additionally accepts blocks that
     * allow a torch on top.
     */
    @WrapOperation(
            method = {"canPlaceBlockAt", "onNeighborBlockChange"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/World;doesBlockHaveSolidTopSurface"
                            + "(Lnet/minecraft/world/IBlockAccess;III)Z")
    )
    private boolean btb$standsWhereATorchStands(IBlockAccess access, int x, int y, int z,
                                                Operation<Boolean> original) {
        // The original solid-top answer is checked first and wins. The torch rule can only add
        // places, never remove one.
        if (original.call(access, x, y, z)) {
            return true;
        }
        // canPlaceTorchOnTop needs a World, so any other IBlockAccess keeps the original answer.
        return access instanceof World
                && access.func_147439_a(x, y, z).canPlaceTorchOnTop((World) access, x, y, z);
    }
}
