package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockPane;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets torches be placed on top of panes.
 */
@Mixin(BlockPane.class)
public abstract class MixinBlockPaneTorchTop {

    /** Always allows a torch on top. */
    public boolean canPlaceTorchOnTop(World world, int x, int y, int z) {
        // There is no position or connection check, so every pane accepts a torch on top.
        return true;
    }
}
