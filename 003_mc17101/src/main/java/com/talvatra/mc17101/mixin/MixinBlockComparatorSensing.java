/*
 * Extends every block's comparator hooks so that flower pots and anvils give a comparator reading
 * while all other blocks keep their vanilla result. Both injections run at HEAD and cancel only
 * for those two block classes. The reading for a pot comes from its tile entity, and the reading
 * for an anvil comes from its metadata.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockAnvil;
import net.minecraft.block.BlockFlowerPot;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityFlowerPot;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets comparators read flower pots (1 when planted, 0 when empty) and anvils
 * (1 to 3 by damage level).
 */
@Mixin(Block.class)
public abstract class MixinBlockComparatorSensing {

    /**
     * This is the highest damage value kept after the shift, so anvil readings stay in the range 1
     * to 3.
     */
    private static final int MAX_ANVIL_DAMAGE = 2;

    @Inject(method = "hasComparatorInputOverride", at = @At("HEAD"), cancellable = true)
    private void btb$readableByComparator(CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object allows an instanceof test on the runtime block, because the mixin
        // type itself is unrelated to BlockFlowerPot and BlockAnvil at compile time.
        Object self = this;
        if (self instanceof BlockFlowerPot || self instanceof BlockAnvil) {
            cir.setReturnValue(Boolean.TRUE);
        }
    }

    @Inject(method = "getComparatorInputOverride", at = @At("HEAD"), cancellable = true)
    private void btb$comparatorReading(World world, int x, int y, int z, int side,
            CallbackInfoReturnable<Integer> cir) {
        Object self = this;
        if (self instanceof BlockFlowerPot) {
            TileEntity tile = world.func_147438_o(x, y, z);
            // A pot counts as planted only when the position holds a TileEntityFlowerPot whose
            // func_145965_a result is non-null. A missing tile entity or one of another type reads
            // 0.
            boolean planted = tile instanceof TileEntityFlowerPot
                    && ((TileEntityFlowerPot) tile).func_145965_a() != null;
            cir.setReturnValue(planted ? 1 : 0);
            return;
        }
        if (self instanceof BlockAnvil) {
            // Dropping the low two metadata bits leaves the damage, so metadata 9 (binary 1001)
            // gives 2, which is reported as 3.
            int damage = world.func_72805_g(x, y, z) >> 2;
            if (damage < 0) {
                damage = 0;
            }
            // Metadata of 12 and up, for example 13 >> 2 = 3, is capped to 2 so that the signal
            // never exceeds 3.
            if (damage > MAX_ANVIL_DAMAGE) {
                damage = MAX_ANVIL_DAMAGE;
            }
            cir.setReturnValue(Integer.valueOf(damage + 1));
        }
    }
}
