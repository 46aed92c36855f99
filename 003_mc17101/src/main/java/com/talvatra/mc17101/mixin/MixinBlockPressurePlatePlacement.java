package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBasePressurePlate;
import net.minecraft.block.BlockFence;
import net.minecraft.block.BlockWall;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pressure plates may sit on any fence or wall, besides whatever vanilla's fence check already accepts.
 * Both the placement check and the neighbour check are redirected.
 */
@Mixin(BlockBasePressurePlate.class)
public abstract class MixinBlockPressurePlatePlacement {

    /**
     * require = 2 fails loading unless both call sites are found, so placement and the neighbour
     * check always accept the same supports.
     */
    @Redirect(
            method = {"canPlaceBlockAt", "onNeighborBlockChange"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/BlockFence;func_149825_a(Lnet/minecraft/block/Block;)Z"),
            require = 2)
    private boolean btb$plateSupport(Block support) {
        // The vanilla answer is kept first; fences and walls are then accepted in addition to it.
        return BlockFence.func_149825_a(support)
                || (Object) support instanceof BlockFence
                || support instanceof BlockWall;
    }
}
