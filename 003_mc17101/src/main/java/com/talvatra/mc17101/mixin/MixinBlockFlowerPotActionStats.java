/*
 * Wraps the call in the flower pot's activation that stores an item and metadata in its tile
 * entity. The item held before the call is read and the original call runs. The player's
 * flowersPotted statistic then rises by 1 only if the pot was empty and now holds exactly the
 * given item and metadata. @Local supplies the activating player from the method arguments.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.BlockFlowerPot;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntityFlowerPot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Counts a potted flower only when the empty pot's tile entity actually takes the plant.
 */
@Mixin(BlockFlowerPot.class)
public abstract class MixinBlockFlowerPotActionStats {

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/tileentity/TileEntityFlowerPot;"
                            + "func_145964_a(Lnet/minecraft/item/Item;I)V"))
    private void btb$countPottedFlower(TileEntityFlowerPot flowerPot, Item item,
            int metadata, Operation<Void> original,
            @Local(argsOnly = true) EntityPlayer player) {
        // The prior item is read before the call so that a pot that already held something can be
        // told apart afterwards.
        Item before = flowerPot.func_145965_a();
        original.call(flowerPot, item, metadata);
        // All three checks must pass. A pot that was occupied before, or a call that stored a
        // different item or metadata, for example the right item with other metadata, counts
        // nothing.
        if (before == null && flowerPot.func_145965_a() == item
                && flowerPot.func_145966_b() == metadata) {
            PlayerActionStats.increment(player, PlayerActionStats.flowersPotted, 1);
        }
    }
}
