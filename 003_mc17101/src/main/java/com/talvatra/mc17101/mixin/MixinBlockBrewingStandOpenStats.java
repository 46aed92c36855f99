/*
 * Counts brewing stand openings by wrapping the player call in onBlockActivated that receives the
 * stand's tile entity. The player's open container is captured before that call runs. It is then
 * passed to PlayerActionStats.recordOpenedContainer, together with ContainerBrewingStand.class and
 * the brewingStandsOpened stat.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockBrewingStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerBrewingStand;
import net.minecraft.tileentity.TileEntityBrewingStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockBrewingStand.class)
public abstract class MixinBlockBrewingStandOpenStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/EntityPlayer;func_146098_a(Lnet/minecraft/tileentity/TileEntityBrewingStand;)V"))
    private void btb$countOpenedBrewingStand(final EntityPlayer player, final TileEntityBrewingStand stand,
                                             final Operation<Void> original) {
        // Captured before the original call, so the helper receives the container that was open
        // beforehand, not the one the call leaves in place.
        final Container before = player.field_71070_bA;
        // The wrapped call itself runs unchanged; the wrapper only adds the recording after it.
        original.call(player, stand);
        PlayerActionStats.recordOpenedContainer(player, before, ContainerBrewingStand.class,
                PlayerActionStats.brewingStandsOpened);
    }
}
