package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockWall;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Allows torches to be placed on top of walls.
 */
@Mixin(BlockWall.class)
public abstract class MixinBlockWallTorchTop {

    /**
     * Merged into BlockWall, this answers true for every position.
     */
    public boolean canPlaceTorchOnTop(World world, int x, int y, int z) {
        return true;
    }
}
