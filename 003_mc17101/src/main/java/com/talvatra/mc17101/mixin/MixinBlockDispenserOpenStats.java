/*
 * Wraps the call in BlockDispenser's activation that hands the dispenser tile entity to the
 * player. The player's open container is captured before the call and the original call runs.
 * PlayerActionStats.recordOpenedContainer then receives the old container, the expected
 * ContainerDispenser class and a statistic chosen by block type. Because BlockDropper is tested at
 * runtime, one wrapper serves both blocks.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockDispenser;
import net.minecraft.block.BlockDropper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerDispenser;
import net.minecraft.tileentity.TileEntityDispenser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Records a dispenser or dropper statistic when opening the block moves the activating
 * player into a dispenser container.
 */
@Mixin(BlockDispenser.class)
public abstract class MixinBlockDispenserOpenStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/EntityPlayer;"
                            + "func_146102_a(Lnet/minecraft/tileentity/TileEntityDispenser;)V"))
    private void btb$countOpenedDispenser(EntityPlayer player,
            TileEntityDispenser dispenser, Operation<Void> original) {
        // This snapshot is taken before the original call, so the recorder gets the pre-call
        // container alongside the player afterwards.
        Container before = player.field_71070_bA;
        original.call(player, dispenser);
        PlayerActionStats.recordOpenedContainer(player, before,
                ContainerDispenser.class,
                (Object) this instanceof BlockDropper
                        ? PlayerActionStats.droppersOpened
                        : PlayerActionStats.dispensersOpened);
    }
}
