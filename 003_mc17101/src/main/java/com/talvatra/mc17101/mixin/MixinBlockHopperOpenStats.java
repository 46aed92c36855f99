/*
 * Counts a hopper as opened by wrapping vanilla's hopper-GUI call inside onBlockActivated. The
 * player's open container is captured before the call, and the call then runs unchanged.
 * PlayerActionStats then receives that earlier container, the ContainerHopper class and the
 * hoppersOpened counter.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockHopper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerHopper;
import net.minecraft.tileentity.TileEntityHopper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts hoppers opened, feeding {@link PlayerActionStats#hoppersOpened}.
 *
 * <p>Wraps {@code EntityPlayer.func_146093_a(TileEntityHopper)} inside
 * {@code BlockHopper.onBlockActivated} and hands the container that was open
 * before the call to {@link PlayerActionStats#recordOpenedContainer}.
 */
@Mixin(BlockHopper.class)
public abstract class MixinBlockHopperOpenStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/EntityPlayer;func_146093_a(Lnet/minecraft/tileentity/TileEntityHopper;)V"))
    private void btb$countOpenedHopper(EntityPlayer player, TileEntityHopper hopper, Operation<Void> original) {
        // Read before the original call, because opening the hopper GUI may replace the player's
        // open container; reading it afterwards would lose the earlier value.
        Container before = player.field_71070_bA;
        // Vanilla's call runs unchanged, so the GUI opens as it would without this wrapper.
        original.call(player, hopper);
        // Passed only after the call, so the helper can see the earlier container alongside
        // whatever the call left open.
        PlayerActionStats.recordOpenedContainer(player, before, ContainerHopper.class, PlayerActionStats.hoppersOpened);
    }
}
