package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockFence;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Fences accept torches placed on their top.
 */
@Mixin(BlockFence.class)
public abstract class MixinBlockFenceTorchTop {

    /**
     * Answers true for every fence position, whatever is around it.
     */
    public boolean canPlaceTorchOnTop(World world, int x, int y, int z) {
        return true;
    }
}
