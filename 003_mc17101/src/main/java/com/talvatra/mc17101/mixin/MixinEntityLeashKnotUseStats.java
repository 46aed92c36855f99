/*
 * Adds one use to the statistic for Items.field_151058_ca only when an interaction with a leash
 * knot moves a leashed entity from the player onto that knot. The whole of interactFirst is
 * wrapped so it can reset and then read a per-thread flag. Each setLeashedToEntity call inside
 * interactFirst is wrapped so it can set that flag. Because the inner wrapper targets calls made
 * by interactFirst itself, it always runs within the outer one.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLeashKnot;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lead knot uses count only effective transfers: a leash held by the player actually moving onto this knot.
 */
@Mixin(EntityLeashKnot.class)
public abstract class MixinEntityLeashKnotUseStats {

    /**
     * Being per-thread means interactions on different threads never share a flag.
     */
    @Unique
    private static final ThreadLocal<Boolean> btb$knotTransferSucceeded = new ThreadLocal<>();

    @WrapMethod(method = "interactFirst")
    private boolean btb$countKnotInteraction(EntityPlayer player, Operation<Boolean> original) {
        // The flag is reset before the body runs, so a true value can only come from this
        // interaction.
        btb$knotTransferSucceeded.set(false);
        try {
            boolean handled = original.call(player);
            if (Boolean.TRUE.equals(btb$knotTransferSucceeded.get())) {
                VanillaUseStatHelper.increment(player, Items.field_151058_ca);
            }
            return handled;
        } finally {
            // Removing it in finally means an exception from the body still leaves no value behind
            // for the next call.
            btb$knotTransferSucceeded.remove();
        }
    }

    @WrapOperation(
        method = "interactFirst",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/EntityLiving;"
                        + "setLeashedToEntity(Lnet/minecraft/entity/Entity;Z)V")
    )
    private void btb$captureKnotTransfer(EntityLiving living, Entity holder, boolean ignoredMessage,
                                          Operation<Void> original,
                                          @Local(argsOnly = true) EntityPlayer player) {
        // This is checked before the call, because afterwards the holder is the knot rather than
        // the player.
        boolean heldByPlayer = living.func_110167_bD() && living.func_110166_bE() == player;
        original.call(living, holder, ignoredMessage);
        // Counts only when the new holder is this knot and the entity reports being leashed to it
        // afterwards. Several successful transfers in one interaction still add just one use.
        if (heldByPlayer && holder == (Object) this
                && living.func_110167_bD() && living.func_110166_bE() == holder) {
            btb$knotTransferSucceeded.set(true);
        }
    }
}
