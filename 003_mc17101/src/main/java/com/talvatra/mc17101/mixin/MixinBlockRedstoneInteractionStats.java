/*
 * Wraps the metadata write inside onBlockActivated of levers, buttons, repeaters and comparators.
 * It credits the activating player with one PlayerActionStats entry chosen by block kind. The
 * write's own result is passed back unchanged, so counting only adds work after the call and never
 * alters block behaviour.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.Block;
import net.minecraft.block.BlockButton;
import net.minecraft.block.BlockLever;
import net.minecraft.block.BlockRedstoneComparator;
import net.minecraft.block.BlockRedstoneRepeater;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.stats.StatBase;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({ BlockLever.class, BlockButton.class, BlockRedstoneRepeater.class, BlockRedstoneComparator.class })
public abstract class MixinBlockRedstoneInteractionStats {

    @WrapOperation(
        method = "onBlockActivated",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/World;setBlockMetadataWithNotify(IIIII)Z"))
    private boolean btb$countAcceptedRedstoneChange(World world, int x, int y, int z, int metadata, int flags,
            Operation<Boolean> original, @Local(argsOnly = true) EntityPlayer player) {

        boolean changed = original.call(world, x, y, z, metadata, flags);
        // Counts only if the write reported a change and the stored metadata now equals the
        // requested value, so a refused or overwritten write earns no credit.
        if (changed && world.func_72805_g(x, y, z) == metadata) {
            // The block is read back from the world at the written position rather than taken from
            // this, and the instanceof chain picks the statistic; for example, a BlockLever there
            // yields leverToggles.
            Block block = world.func_147439_a(x, y, z);
            StatBase statistic = null;

            if (block instanceof BlockLever) {
                statistic = PlayerActionStats.leverToggles;
            } else if (block instanceof BlockButton) {
                statistic = PlayerActionStats.buttonPresses;
            } else if (block instanceof BlockRedstoneRepeater) {
                statistic = PlayerActionStats.repeaterAdjustments;
            } else if (block instanceof BlockRedstoneComparator) {
                statistic = PlayerActionStats.comparatorModeToggles;
            }

            PlayerActionStats.increment(
                player,
                statistic,
                1);
        }

        return changed;
    }
}
