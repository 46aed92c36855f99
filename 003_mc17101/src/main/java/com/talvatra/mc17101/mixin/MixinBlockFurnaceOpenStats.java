/*
 * Counts a furnace as opened by wrapping vanilla's furnace-GUI call inside onBlockActivated. The
 * player's open container is captured before the call, and the call then runs unchanged.
 * PlayerActionStats then receives that earlier container, the ContainerFurnace class and the
 * furnacesOpened counter.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockFurnace;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerFurnace;
import net.minecraft.tileentity.TileEntityFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts furnaces opened, feeding {@link PlayerActionStats#furnacesOpened}.
 *
 * <p>Wraps {@code EntityPlayer.func_146101_a(TileEntityFurnace)} inside
 * {@code BlockFurnace.onBlockActivated} and hands the container that was open
 * before the call to {@link PlayerActionStats#recordOpenedContainer}.
 */
@Mixin(BlockFurnace.class)
public abstract class MixinBlockFurnaceOpenStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/EntityPlayer;func_146101_a(Lnet/minecraft/tileentity/TileEntityFurnace;)V"))
    private void btb$countOpenedFurnace(EntityPlayer player, TileEntityFurnace furnace, Operation<Void> original) {
        // Read before the original call, because opening the furnace GUI may replace the player's
        // open container; reading it afterwards would lose the earlier value.
        Container before = player.field_71070_bA;
        // Vanilla's call runs unchanged, so the GUI opens as it would without this wrapper.
        original.call(player, furnace);
        // Passed only after the call, so the helper can see the earlier container alongside
        // whatever the call left open.
        PlayerActionStats.recordOpenedContainer(player, before, ContainerFurnace.class, PlayerActionStats.furnacesOpened);
    }
}
