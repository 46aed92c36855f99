package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockRotatedPillar;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the all-bark axis bits (both axis bits set) of vanilla logs when
 * they are dropped and when they are placed, keeping the wood type in
 * the low two bits.
 */
@Mixin(BlockRotatedPillar.class)
public abstract class MixinBlockRotatedPillarBark {

    /**
     * 0xC sets both axis bits; the low two bits 0x3 hold the wood type.
     */
    private static final int BTB$BARK_AXIS = 0xC;

    /** Whether this instance is one of the two vanilla log blocks
     * ({@code minecraft:log} and {@code minecraft:log2}). */
    private boolean btb$isVanillaLog() {
        Object self = this;

        return self == Blocks.field_150364_r || self == Blocks.field_150363_s;
    }

    @Inject(method = "damageDropped", at = @At("RETURN"), cancellable = true)
    private void btb$keepBarkOnBreak(int meta, CallbackInfoReturnable<Integer> cir) {
        // Only the two vanilla log blocks are touched; other pillar blocks keep their returned
        // value.
        if (!btb$isVanillaLog()) {
            return;
        }

        // Metas without both axis bits set keep whatever the wrapped method returned.
        if ((meta & BTB$BARK_AXIS) != BTB$BARK_AXIS) {
            return;
        }

        // Example: meta 13 (0b1101) returns (13 & 0x3) | 0xC = 13, keeping wood type 1 with the
        // all-bark axis.
        cir.setReturnValue((meta & 0x3) | BTB$BARK_AXIS);
    }

    @Inject(method = "onBlockPlaced", at = @At("RETURN"), cancellable = true)
    private void btb$keepBarkOnPlace(World world, int x, int y, int z, int side, float subX, float subY, float subZ,
            int meta,
            CallbackInfoReturnable<Integer> cir) {

        if (!btb$isVanillaLog()) {
            return;
        }

        if ((meta & BTB$BARK_AXIS) != BTB$BARK_AXIS) {
            return;
        }

        // Built from the incoming meta rather than the computed return, so the placed block keeps
        // both axis bits.
        cir.setReturnValue((meta & 0x3) | BTB$BARK_AXIS);
    }
}
