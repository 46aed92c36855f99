/*
 * Counts crafting-table opens by wrapping the workbench activation's call that shows the crafting
 * GUI. It reads the player's open container before the call, lets the call run, then passes that
 * earlier container, the workbench container class and the crafting-table counter to
 * PlayerActionStats.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockWorkbench;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerWorkbench;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts crafting tables opened by right-clicking the block.
 */
@Mixin(BlockWorkbench.class)
public abstract class MixinBlockWorkbenchOpenStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/EntityPlayer;displayGUIWorkbench(III)V"))
    private void btb$countOpenedWorkbench(EntityPlayer player, int x, int y, int z, Operation<Void> original) {
        // Read before the original call, because showing the GUI replaces the player's open
        // container. The stats helper receives this earlier value next to the one open afterwards.
        Container before = player.field_71070_bA;
        original.call(player, x, y, z);
        PlayerActionStats.recordOpenedContainer(player, before, ContainerWorkbench.class,
                PlayerActionStats.craftingTablesOpened);
    }
}
