package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockAnvil;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets torches be placed on top of anvils.
 */
@Mixin(BlockAnvil.class)
public abstract class MixinBlockAnvilTorchTop {

    /** Always allows a torch on top. */
    public boolean canPlaceTorchOnTop(World world, int x, int y, int z) {
        // There is no position or state check, so every anvil accepts a torch on top.
        return true;
    }
}
