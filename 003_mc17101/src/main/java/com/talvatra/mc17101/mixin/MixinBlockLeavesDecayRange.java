package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockLeaves;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Widens the search used when a leaf checks for log support from
 * radius 4 to radius 7.
 *
 * <p>Implemented by replacing the first byte local stored in
 * {@code updateTick} with {@code 7} when it is {@code 4}.
 */
@Mixin(value = BlockLeaves.class, priority = 100)
public abstract class MixinBlockLeavesDecayRange {

    /**
     * ordinal 0 is the first byte local stored in updateTick. Only a value of 4 becomes 7; any
     * other byte passes through unchanged.
     */
    @ModifyVariable(
            method = "updateTick",
            at = @At("STORE"),
            ordinal = 0)
    private byte btb$widerDecayScan(byte value) {
        return value == 4 ? (byte) 7 : value;
    }
}
