/*
 * Wraps two calls inside the item frame's interactFirst so that per-player statistics move only
 * when the frame's state really changed. Each wrapper reads the state with func_82335_i or
 * func_82333_j, lets the original call run, and then compares the state before and after. The
 * interacting player is taken from interactFirst's own arguments. A fill is also passed to the
 * diamond logger, with the frame's block coordinates, and to the history recorder.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.handler.admin.DiamondLogger;
import com.talvatra.mc17101.history.HistoryRecorder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.item.EntityItemFrame;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Records the two item frame actions: placing an item, and each rotation step.
 */
@Mixin(EntityItemFrame.class)
public abstract class MixinEntityItemFrameActionStats {

    /** Counts only on fill, not on replacing an item that is already in the frame. */
    @WrapOperation(
        method = "interactFirst",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/item/EntityItemFrame;setDisplayedItem(Lnet/minecraft/item/ItemStack;)V")
    )
    private void btb$countFilledFrame(EntityItemFrame self, ItemStack stack, Operation<Void> original,
                                       @Local(argsOnly = true) EntityPlayer player) {
        // This snapshot is taken before the call so the check below can tell filling an empty
        // frame apart from replacing an item.
        ItemStack displayed = self.func_82335_i();
        original.call(self, stack);
        // Both conditions are required: the frame was empty before and holds an item after. A call
        // that leaves the frame empty records nothing.
        if (displayed == null && self.func_82335_i() != null) {
            PlayerActionStats.increment(player, PlayerActionStats.itemFramesFilled, 1);
            DiamondLogger.logItemFramePlaced(player, self.func_82335_i(),
                self.field_146063_b, self.field_146064_c, self.field_146062_d);
            // The true flag marks an item going in, whereas the history mixin passes false for an
            // item knocked out.
            HistoryRecorder.frameItemChanged(self, player, self.func_82335_i(), true);
        }
    }

    /** Counts only rotations that actually changed the frame's rotation. */
    @WrapOperation(
        method = "interactFirst",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/item/EntityItemFrame;setItemRotation(I)V")
    )
    private void btb$countFrameRotation(EntityItemFrame self, int rotation, Operation<Void> original,
                                         @Local(argsOnly = true) EntityPlayer player) {
        // The rotation before the call, so that a call leaving the rotation unchanged adds nothing
        // to the count.
        int before = self.func_82333_j();
        original.call(self, rotation);
        if (self.func_82333_j() != before) {
            PlayerActionStats.increment(player, PlayerActionStats.itemFrameRotations, 1);
        }
    }
}
