/*
 * Makes EntityEnderman.shouldAttackPlayer answer false for any player whom EndermanDisguise.isWorn
 * reports as disguised.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.EndermanDisguise;

import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Endermen never decide to attack a player who wears the enderman disguise.
 */
@Mixin(EntityEnderman.class)
public abstract class MixinEndermanHeadDisguise {

    @Inject(
            method = "shouldAttackPlayer",
            at = @At("HEAD"),
            cancellable = true)
    private void btb$endermanHeadHidesPlayer(EntityPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // This runs at HEAD, so a true result skips the vanilla check entirely. Otherwise the
        // original method runs and decides as before.
        if (EndermanDisguise.isWorn(player)) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }
}
